#!/usr/bin/env bash
# Called by Maven in generate-sources: puts the AARs' classes on the class path, makes R and the
# resource apk with Debian's aapt, and builds the engine stand-in (stubs/native) with gcc.
set -euo pipefail
java_home=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/native
for file in $t/aars/*.aar; do
	name=$(basename "$file" .aar)
	aar=$t/aars/$name
	rm -rf "$aar" && unzip -qo "$file" -d "$aar"
	[ -f "$aar/classes.jar" ] || continue
	case $name in
		monitor|espresso-idling-resource) dest=$t/test-classes ;;
		*) dest=$t/classes ;;
	esac
	unzip -qo "$aar/classes.jar" -d "$dest"
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
	-M AndroidManifest.xml -S res -S $t/aars/appcompat-v7/res $([ -d src/test/assets ] && echo -A src/test/assets) \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J $t/generated-sources/r -F $t/resources.ap_
for lib in jgxcore jgxkzbind MySDKPlatform; do
	gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" stubs/native/engine.c -o $t/native/lib$lib.so
done
