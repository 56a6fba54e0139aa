package com.zalretix.nativeapp;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import keystore.AndroidKeyStoreProvider;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Drives PilotActivity as a person would: reads every window on screen, types and taps. */
final class Screen {
    private Screen() {}

    /** Starts the app as the launcher does, with the device's keystore in place. */
    static PilotActivity start() {
        AndroidKeyStoreProvider.install();
        PilotActivity activity = Robolectric.buildActivity(PilotActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every window's root view, topmost (latest) last: the activity, dialogs and popups. */
    static List<View> roots() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) roots.add(root);
        }
        return roots;
    }

    static List<View> all(Predicate<View> test) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) collect(root, test, found);
        return found;
    }

    private static void collect(View view, Predicate<View> test, List<View> found) {
        if (!view.isShown()) return;
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), test, found);
        }
    }

    /** All visible texts, one a line, with field hints in brackets. */
    static String text() {
        StringBuilder out = new StringBuilder();
        for (View view : all(v -> v instanceof TextView)) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) out.append(text.getText()).append('\n');
            else if (text.getHint() != null) out.append('[').append(text.getHint()).append("]\n");
        }
        return out.toString();
    }

    static boolean shows(String text) {
        return !all(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)).isEmpty();
    }

    /**
     * Lets the main looper and the app's background work run until the condition holds or the
     * time is up; answers whether it holds.
     */
    static boolean within(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits up to 15 s for the condition, or fails. */
    static void until(BooleanSupplier done) {
        if (!within(15_000, done)) fail("condition not met; on screen:\n" + text());
    }

    /** Waits up to 15 s for the text to show, or fails. */
    static void waitFor(String text) {
        if (!within(15_000, () -> shows(text))) fail("no \"" + text + "\" on screen:\n" + text());
    }

    /** Taps the last shown view whose text is exactly the given one (topmost window first). */
    static void tap(String text) {
        waitFor(text);
        List<View> found = all(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        if (found.isEmpty()) fail("no exact \"" + text + "\" on screen:\n" + text());
        View target = found.get(found.size() - 1);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    /** Types into the last shown field whose hint is the given one. */
    static void type(String hint, String value) {
        waitFor(hint);
        List<View> found = all(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
        if (found.isEmpty()) fail("no field \"" + hint + "\" on screen:\n" + text());
        ((EditText) found.get(found.size() - 1)).setText(value);
    }

    static PilotActivity logIn(String account, String password) {
        PilotActivity activity = Screen.start();
        Screen.type("邮箱或手机号", account);
        Screen.type("登录密码", password);
        Screen.tap("登录");
        return activity;
    }

    static void tapDescribed(String description) {
        described(description).performClick();
        Screen.idle();
    }

    /** Waits for the last shown view whose content description or field hint is the given text. */
    static View described(String text) {
        Predicate<View> match = v -> text.contentEquals(String.valueOf(v.getContentDescription()))
                || v instanceof EditText && text.contentEquals(String.valueOf(((EditText) v).getHint()));
        if (!within(15_000, () -> !all(match).isEmpty())) fail("no \"" + text + "\":\n" + text());
        List<View> found = all(match);
        return found.get(found.size() - 1);
    }
}
