package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;
import org.json.JSONException;

public final class PilotActivity extends Activity {

    /**
     * Lets actions throw checked exceptions, which runIo routes to the error handlers on the UI
     * thread.
     */
    private interface Checked<T> {
        T run() throws Exception;
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService readWorker = Executors.newFixedThreadPool(2);
    private final ArrayList<Future<?>> homeFetchTasks = new ArrayList<>();
    private Future<?> backgroundTask;
    /**
     * Volatile because the read-pool and worker threads compare it against their captured
     * generation before running.
     */
    private volatile int generation;
    private String loadFailureHint = "";
    private String page = "login";
    private boolean loading;
    private boolean refreshing;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private PopupWindow feedbackPopup;
    private Runnable feedbackExpiry;
    private boolean busyFeedback;
    private int accent;
    private boolean dark;
    private String failedLoadPage;
    private boolean homeExtrasFailed;
    private boolean homeExtrasLoading;
    private int ink;
    private int line;
    private Button pendingTapButton;
    private PullRefreshLayout pull;
    private int surface;
    private Dialog userDrawer;

    // refreshOnly: background read on the read pool; quietRefresh: no busy banner for a foreground action;
    // softRefresh: a failed refresh is only logged when the page already has its data.
    private <T> void runIo(Checked<T> action, Consumer<T> completion, boolean refreshOnly, boolean quietRefresh, boolean softRefresh) {
        // Only one foreground action at a time. A refresh attempted meanwhile just stops the pull
        // spinner; a second action shows the busy banner unless one is already up.
        if (loading) {
            if (refreshOnly) {
                if (pull != null) {
                    pull.finishRefresh();
                }
            } else if (!busyFeedback) {
                showFeedback("正在处理，请稍候", true);
            }
            return;
        }
        // At most one refresh in flight.
        if (refreshOnly && refreshing) return;
        final int currentGeneration;
        if (refreshOnly) {
            refreshing = true;
            currentGeneration = ++generation;
        } else {
            loading = true;
            // A foreground action takes priority: pending refreshes and home fetches are
            // cancelled, and the generation bump below discards any of their results that still
            // arrive.
            cancelBackgroundRefresh();
            currentGeneration = ++generation;
        }
        // The tapped button is captured now because pendingTapButton may change before the result
        // arrives; its text is restored on both paths.
        final Button pendingTap = refreshOnly ? null : pendingTapButton;
        final CharSequence pendingTapText = pendingTap == null ? null : pendingTap.getText();
        if (!refreshOnly) {
            if (pendingTap != null) {
                pendingTap.setText("处理中…");
                pendingTap.setEnabled(false);
            }
            if (!quietRefresh) {
                showFeedback("正在处理，请稍候", true);
            }
        }
        Runnable operation = () -> {
            // A refresh can wait in the read pool; if a foreground action or newer refresh bumped
            // the generation meanwhile, it gives up before doing any I/O.
            if (refreshOnly && currentGeneration != generation) {
                return;
            }
            try {
                T result = action.run();
                runOnUiThread(() -> {
                    // Results from a superseded generation, or arriving after the activity is
                    // finishing or destroyed, are dropped without touching state, so a cancelled
                    // refresh cannot clear flags owned by the newer run.
                    if (isFinishing() || isDestroyed() || currentGeneration != generation) return;
                    if (refreshOnly) {
                        refreshing = false;
                        backgroundTask = null;
                    } else {
                        loading = false;
                        if (pendingTap != null) {
                            pendingTap.setText(pendingTapText);
                            pendingTap.setEnabled(true);
                        }
                        if (busyFeedback) {
                            dismissFeedback();
                        }
                    }
                    if (pull != null) {
                        pull.finishRefresh();
                    }
                    // Only a successful refresh checks for a lost session before applying its
                    // result; a foreground completion always runs. Failures check it in both
                    // modes.
                    if (!refreshOnly || !handleLostSession()) {
                        try {
                            completion.accept(result);
                        } catch (Exception error) {
                            // An exception thrown by the completion is routed like a failed
                            // request, using the same soft, background or dialog rules.
                            if (refreshOnly && softRefresh && !needsPageData()) {
                                Log.w("ZALRETIX_READ", "refresh_failed=" + readFailureCode(error));
                            } else if (refreshOnly) {
                                backgroundReadFailure(error);
                            } else {
                                requestError(error);
                            }
                        }
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || currentGeneration != generation) return;
                    if (refreshOnly) {
                        refreshing = false;
                        backgroundTask = null;
                    } else {
                        loading = false;
                        if (pendingTap != null) {
                            pendingTap.setText(pendingTapText);
                            pendingTap.setEnabled(true);
                        }
                        if (busyFeedback) {
                            dismissFeedback();
                        }
                    }
                    if (pull != null) {
                        pull.finishRefresh();
                    }
                    if (!handleLostSession()) {
                        if (refreshOnly && softRefresh && !needsPageData()) {
                            Log.w("ZALRETIX_READ", "refresh_failed=" + readFailureCode(error));
                        } else if (refreshOnly) {
                            backgroundReadFailure(error);
                        } else {
                            requestError(error);
                        }
                    }
                });
            }
        };
        if (refreshOnly) {
            // Refreshes go through submit so the Future can be cancelled; foreground actions run
            // one by one on the single worker thread.
            backgroundTask = readWorker.submit(operation);
        } else {
            worker.execute(operation);
        }
    }

    private void cancelBackgroundRefresh() {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
        }
        backgroundTask = null;
        for (Future<?> task : homeFetchTasks) {
            task.cancel(true);
        }
        homeFetchTasks.clear();
        // Clearing the flags lets the next refresh start even though cancelled tasks never reach
        // their completion.
        refreshing = false;
        homeExtrasLoading = false;
    }

    private void backgroundReadFailure(Exception error) {
        if ("home".equals(page)) {
            homeExtrasLoading = false;
            homeExtrasFailed = true;
        }
        loadFailureHint = readFailureHint(error);
        Log.w("ZALRETIX_READ", "page=" + page + " reason=" + readFailureCode(error));
        // The page is re-rendered into its failed state only when it has no data yet; the hint
        // banner is shown either way.
        if (needsPageData()) {
            failedLoadPage = page;
            render();
        }
        message(loadFailureHint);
    }

    private static String readFailureCode(Exception error) {
        if (error instanceof EscrowApiClient.BusinessException) {
            EscrowApiClient.BusinessException business = (EscrowApiClient.BusinessException) error;
            // Example: status 500 with code 2001 logs "http_500_code_2001"; other errors log the
            // class name, such as "SocketTimeoutException".
            return "http_" + business.httpStatus + "_code_" + business.code;
        }
        return error.getClass().getSimpleName();
    }

    private static String readFailureHint(Exception error) {
        if (error instanceof EscrowApiClient.BusinessException) {
            int status = ((EscrowApiClient.BusinessException) error).httpStatus;
            if (status >= 500) return "业务服务暂时不可用，请稍后重试";
            if (status == 404) return "该功能接口暂不可用，请稍后重试";
            return "业务数据暂未返回，请稍后重试";
        }
        if (error instanceof SocketTimeoutException) return "网络响应较慢，请稍后重试";
        if (error instanceof UnknownHostException || error instanceof ConnectException) {
            return "暂时无法连接业务服务";
        }
        // Every other exception, including JSON parsing errors, gets the data-format hint.
        return "业务数据格式异常，请稍后重试";
    }

    private void error(String text) {
        new SurfaceDialog().setTitle("操作未完成")
                .setMessage(chineseTextOr(text, "操作未完成，请稍后重试。"))
                .setPositiveButton("知道了", null).show();
    }

    private void requestError(Exception error) {
        SurfaceDialog dialog = new SurfaceDialog()
                .setTitle(error instanceof SocketTimeoutException ? "请求超时" : "操作未完成")
                .setMessage(requestErrorMessage(error));
        if (error instanceof EscrowApiClient.BusinessException
                && ((EscrowApiClient.BusinessException) error).code == 4010) {
            dialog.setPositiveButton("去启用", (ignored, clicked) -> navigate("payment-methods"))
                    .setNegativeButton("关闭", null)
                    .showPrimaryOnLeft();
        } else {
            dialog.setPositiveButton("知道了", null).show();
        }
    }

    private String requestErrorMessage(Exception error) {
        if (error instanceof SocketTimeoutException) {
            if ("login".equals(page) || "login-verify".equals(page)) {
                return "登录响应超时，登录结果未确认。请检查网络后重试。";
            }
            return "网络响应超时，操作结果未确认。请先查看最新状态，再决定是否重试。";
        }
        if (error instanceof UnknownHostException || error instanceof ConnectException) {
            return "暂时无法连接业务服务，请检查网络后重试。";
        }
        if (error instanceof SSLException) {
            return "安全连接失败，请检查网络设置后重试。";
        }
        if (error instanceof EscrowApiClient.BusinessException) {
            EscrowApiClient.BusinessException business = (EscrowApiClient.BusinessException) error;
            // Order matters: a 5xx wins over any code, and 1004 is checked before 1003 or a bare
            // 401.
            if (business.httpStatus >= 500) return "业务服务暂时不可用，请稍后重试。";
            if (business.code == 1004) return "账号已在其他设备登录，请重新登录。";
            if (business.code == 1003 || business.httpStatus == 401) return "登录已失效，请重新登录。";
            if (business.code == 1006 || business.code == 1007) return "账号状态不可用，请重新登录。";
            if (business.httpStatus == 429) return "操作过于频繁，请稍后再试。";
            // The server's own message is shown only if it passes the Chinese-text filter;
            // otherwise status-based wording follows.
            String safeMessage = chineseTextOr(business.getMessage(), "");
            if (!safeMessage.isEmpty()) return safeMessage;
            if ("login".equals(page) || "login-verify".equals(page)) {
                return "登录未成功，请核对账号和密码。";
            }
            if (business.httpStatus == 404) return "该功能暂不可用，请稍后重试。";
            if (business.httpStatus == 422) return "输入信息有误，请检查后重试。";
            return "操作未完成，请稍后重试。";
        }
        if (error instanceof JSONException) return "业务数据格式异常，请稍后重试。";
        // SocketTimeoutException, UnknownHostException, ConnectException and SSLException are all
        // IOExceptions, so this generic case must stay after them.
        if (error instanceof IOException) return "网络连接异常，请检查网络后重试。";
        return chineseTextOr(error.getMessage(), "操作未完成，请稍后重试。");
    }

    // Returns the trimmed text only if it is short, contains Chinese and carries no technical fragments.
    private static String chineseTextOr(String candidate, String fallback) {
        if (candidate == null) return fallback;
        String value = candidate.trim();
        // (?s) lets a Han character after a newline count. A 121-character message falls back even
        // when it is Chinese.
        if (value.isEmpty() || value.length() > 120 || !value.matches("(?s).*\\p{IsHan}.*")) {
            return fallback;
        }
        // ROOT locale keeps lowercasing independent of the device language. Example: "失败
        // java.lang.X" matches "java." and returns the fallback.
        String lower = value.toLowerCase(Locale.ROOT);
        String[] technicalFragments = new String[] {
            "sqlstate", "exception", "stack trace", "jsonobject", "jsonarray",
            "undefined", "value null", "java.", "org.json", " at data ", "traceback"
        };
        for (String fragment : technicalFragments) {
            if (lower.contains(fragment)) return fallback;
        }
        return value;
    }

    private void dismissFeedback() {
        busyFeedback = false;
        if (feedbackExpiry != null) uiHandler.removeCallbacks(feedbackExpiry);
        feedbackExpiry = null;
        PopupWindow popup = feedbackPopup;
        if (popup != null) {
            // The field is cleared before dismissing so pending expiry callbacks comparing against
            // it see that their banner is gone.
            feedbackPopup = null;
            popup.getContentView().animate().cancel();
            popup.dismiss();
        }
    }

    private void message(String text) {
        showFeedback(text, false);
    }

    private void showFeedback(String text, boolean processing) {
        if (isFinishing() || isDestroyed()) return;
        // Only one banner exists at a time; a new one replaces the previous, including a busy one.
        dismissFeedback();
        busyFeedback = processing;

        FeedbackBanner banner = new FeedbackBanner(this);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(10), dp(6), dp(10), dp(6));
        banner.setMinimumHeight(dp(42));
        GradientDrawable shell = background(surface, 13);
        shell.setStroke(dp(1), line);
        banner.setBackground(shell);

        if (processing) {
            ProgressBar spinner = new ProgressBar(this);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(accent));
            banner.addView(spinner, new LinearLayout.LayoutParams(dp(20), dp(20)));
        } else {
            TextView mark = label("✓", 13, accent, true);
            mark.setGravity(Gravity.CENTER);
            mark.setBackground(background(dark ? 0xFF17364B : 0xFFE2EFF8, 11));
            banner.addView(mark, new LinearLayout.LayoutParams(dp(22), dp(22)));
        }

        TextView body = label(text, 12, ink, true);
        DialogParagraphs.format(body);
        body.setPadding(dp(8), 0, 0, 0);
        body.setMaxLines(2);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        banner.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Example: on a 360dp-wide screen, 360 - 48 = 312dp, capped to 300dp.
        int widthLimit = Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(300));
        PopupWindow popup = new PopupWindow(banner, widthLimit, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        feedbackPopup = popup;
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(false);
        popup.setClippingEnabled(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setElevation(dp(8));
        if (Build.VERSION.SDK_INT >= 29) popup.setIsLaidOutInScreen(true);

        // When the user drawer is showing, the banner is anchored to its window so it appears
        // above the drawer.
        Window targetWindow = userDrawer != null && userDrawer.isShowing()
                ? userDrawer.getWindow() : getWindow();
        View anchor = targetWindow.getDecorView();
        WindowInsets insets = anchor.getRootWindowInsets();
        int topInset = insets == null ? 0 :
                Build.VERSION.SDK_INT >= 30
                        ? insets.getInsets(WindowInsets.Type.statusBars()).top
                        : insets.getStableInsetTop();
        try {
            popup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    0, topInset + dp(12));
        } catch (WindowManager.BadTokenException ignored) {
            dismissFeedback();
            return;
        }
        banner.setAlpha(0f);
        banner.setTranslationY(-dp(9));
        banner.animate().alpha(1f).translationY(0f).setDuration(180).start();

        // Busy banners never expire on their own; runIo dismisses them when the action completes.
        if (!processing) {
            feedbackExpiry = () -> {
                // A newer banner may have replaced this one before the timer fired; then the stale
                // timer does nothing.
                if (feedbackPopup != popup) return;
                banner.animate().alpha(0f).translationY(-dp(8)).setDuration(140)
                        .withEndAction(() -> {
                            if (feedbackPopup == popup) dismissFeedback();
                        }).start();
            };
            uiHandler.postDelayed(feedbackExpiry, 1900L);
            // Kept locally because dismissFeedback nulls the field while the gesture callbacks may
            // still run.
            Runnable expiry = feedbackExpiry;
            // The first callback pauses the expiry, the second restarts the full 1900ms, the third
            // dismisses at once.
            banner.setGestureCallbacks(
                    () -> uiHandler.removeCallbacks(expiry),
                    () -> uiHandler.postDelayed(expiry, 1900L),
                    this::dismissFeedback);
        }
    }
}
