package com.vellavik.bindgamesdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KZSDKAccountStoreTest
{
	/** Newest first, one entry per account whatever its case, with password, area and nickname; delete and clear. */
	@Test
	public void keepsAccountsNewestFirst()
	{
		KZSDKAccountStore store = new KZSDKAccountStore(RuntimeEnvironment.getApplication(), "bind");
		store.saveAccount("Tom", "p1", "1500100", "Tommy");
		store.saveAccount("amy", "p2", "1500200", "Amy");
		store.saveAccount("TOM", "p3", "1500200", "T2");
		assertArrayEquals(new String[]{"TOM", "amy"}, store.getAccountList());
		assertEquals("p3", store.getAccountPwd("TOM"));
		assertEquals("1500200", store.getAccountArea("TOM"));
		assertEquals("T2", store.getAccountNickName("TOM"));

		// saving without password, area or nickname only moves the account to the front
		store.saveAccount("amy", null, null, null);
		assertArrayEquals(new String[]{"amy", "TOM"}, store.getAccountList());
		assertEquals("p2", store.getAccountPwd("amy"));

		store.deleteAccount("amy");
		assertArrayEquals(new String[]{"TOM"}, store.getAccountList());
		assertEquals("", store.getAccountPwd("amy"));
		assertEquals("", store.getAccountArea("amy"));
		store.clearAccountList();
		assertNull(store.getAccountList());
	}
}
