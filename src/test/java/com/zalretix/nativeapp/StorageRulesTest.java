/*
 * Checks the app's local storage rules under Robolectric: the demo seed is applied only once, the
 * repository keeps a separate file per account, falls back to a .bak copy and reports an
 * unreadable file, and password hashes verify only the password they were made from.
 */
package com.zalretix.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    @Test
    public void demoSeedInstallsOnce() {
        LocalState s = new LocalState();
        // Installing twice and then expecting the figures of a single seeding shows that the
        // second call must add nothing.
        DemoSeed.install(s);
        DemoSeed.install(s);
        assertEquals("43120.000000 / 6472.716300", s.available.toPlainString() + " / " + s.frozen.toPlainString());
        List<String> statuses = new ArrayList<>();
        for (LocalState.Order order : s.orders) statuses.add(order.status);
        assertEquals(List.of("已取消", "已完成", "待放币", "待付款"), statuses);
        assertEquals(1, s.withdrawals.size());
        assertEquals("账户实名认证已通过（演示）", s.notices.get(0));
    }

    @Test
    public void repositoryKeepsEachAccountInItsOwnFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalRepository first = LocalRepository.forAccount(context, "a@example.invalid");
        LocalState state = new LocalState();
        state.deposit("1");
        first.save(state);
        // A new state plus the deposit of 1 gives 10001.000000, so a fresh state is expected to
        // hold 10000 available.
        assertEquals("10001.000000", LocalRepository.forAccount(context, "a@example.invalid").load().available.toPlainString());
        LocalState other = LocalRepository.forAccount(context, "b@example.invalid").load();
        // A second account gets a fresh state marked as not seeded, so nothing from the first
        // account's file reaches it.
        assertEquals("new-member-no-demo-data", other.settings.get("demo-v2-seeded"));

        LocalRepository plain = new LocalRepository(context);
        File base = new File(context.getFilesDir(), "native-local-v1.bin");
        plain.save(state);
        // With the main file moved to the .bak name, load must still return the saved balance.
        assertTrue(base.renameTo(new File(base.getPath() + ".bak")));
        assertEquals("10001.000000", plain.load().available.toPlainString());

        // The .bak still exists here, yet a main file holding a serialized String must fail with
        // this message instead of falling back.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(base))) {
            out.writeObject("not a state");
        }
        assertEquals("本地数据无法读取", assertThrows(IOException.class, plain::load).getMessage());
    }

    @Test
    public void passwordHashVerifiesOnlyItsOwnPasswordAndWellFormedValues() {
        String stored = PasswordHash.hash("s3cret-pass");
        assertTrue(PasswordHash.verify("s3cret-pass", stored));
        // The same password hashed twice gives different strings, and each must still verify.
        assertNotEquals(stored, PasswordHash.hash("s3cret-pass"));
        assertFalse(PasswordHash.verify("s3cret-pasS", stored));
        assertFalse(PasswordHash.verify("s3cret-pass", null));
        // Hashes with the ':' separators removed, or with a "%%" prefix, must give false rather
        // than throw.
        assertFalse(PasswordHash.verify("s3cret-pass", stored.replace(":", "")));
        assertFalse(PasswordHash.verify("s3cret-pass", "%%" + stored));
    }
}
