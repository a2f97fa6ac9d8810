package com.zennobex.android.jgxcore;

/**
 * Receives the stages of a JNIHttpStub, called from JNIHttpHub.Update on the caller's thread.
 * OnHttpOpen runs while the connection is still unsent, so the listener may set the method and
 * the request content there.
 */
public interface JNIHttpListener {
	public int OnHttpOpen(JNIHttpStub iHttpStub);
	public int OnHttpDone(JNIHttpStub iHttpStub);
	public int OnHttpError(JNIHttpStub iHttpStub);
	public int OnHttpCancel(JNIHttpStub iHttpStub);
}
