package com.zalretix.nativeapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();
    private LinearLayout body;
    private boolean loading;
    private boolean dark;
    private int ink;
    private int muted;
    private int surface;
    private int accent;
    private JSONObject depositState;
    private JSONObject withdrawState;
    private int depositPageNo = 1;
    private int withdrawPageNo = 1;
    private int securityMode;
    private JSONObject user;
    private JSONObject agentData;
    private int agentPageNo = 1;
    private String commissionStart = "";
    private String commissionEnd = "";
    private JSONObject commissionData;
    private int commissionPageNo = 1;
    private void fundRecordsPage(boolean deposits) {
        title(deposits ? "充币记录" : "提币记录");
        JSONObject state = deposits ? depositState : withdrawState;
        // The "records" object is a paginator holding "data" and "last_page". Loading more pages
        // appends to its "data" array in place.
        JSONObject result = state == null ? null : state.optJSONObject("records");
        JSONArray records = result == null ? null : result.optJSONArray("data");
        // A missing array means the records have not been fetched yet. That case is kept apart
        // from an empty list.
        if (records == null) { note(body, "下拉获取记录"); return; }
        if (records.length() == 0) { note(body, deposits ? "暂无充币记录" : "暂无提币记录"); return; }
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (record == null) continue;
            LinearLayout item = card();
            LinearLayout top = row();
            top.addView(label(safeAmount(record.optString("amount")) + " USDT", 18, ink, true), new LinearLayout.LayoutParams(0, -2, 1));
            String status = record.optString("status");
            // Status codes map to four labels, and unrecognised codes are shown as they arrive.
            // The badge styling below keys off these labels, so a new code styles as completed or
            // rejected only if it is mapped here.
            status = "pending".equals(status) ? "待审核" : "confirmed".equals(status) || "completed".equals(status) ? "已完成" : "failed".equals(status) || "rejected".equals(status) ? "已驳回" : "approved".equals(status) || "processing".equals(status) ? "处理中" : status;
            TextView badge = label(status, 12, "已完成".equals(status) ? dark ? -8921668 : -15634600 : "已驳回".equals(status) ? -3189919 : dark ? -12409 : -6922216, true);
            badge.setPadding(dp(8), dp(5), dp(8), dp(5));
            badge.setBackground(background("已完成".equals(status) ? dark ? -15123661 : -1839383 : "已驳回".equals(status) ? dark ? -12377813 : -531994 : dark ? -12570596 : -398635, 7));
            top.addView(badge); item.addView(top);
            detailLine(item, "时间", textValue(record, "created_at"), false);
            // Deposits show the sender address and withdrawals show the destination address.
            if (deposits) depositAddressLine(item, textValue(record, "from_address")); else detailLine(item, "提币地址", textValue(record, "to_address"), false);
            String hash = textValue(record, "tx_hash");
            if (!hash.isEmpty()) {
                if (deposits) depositHashLine(item, hash);
                else detailLine(item, "交易哈希", hash, true);
            }
            if (!deposits) {
                detailLine(item, "手续费", safeAmount(record.optString("display_fee", record.optString("gas_fee"))) + " USDT", false);
                detailLine(item, "实际到账", safeAmount(record.optString("actual_amount")) + " USDT", false);
                String rejectReason = textValue(record, "reject_reason");
                if (!rejectReason.isEmpty()) note(item, rejectReason);
            }
        }
        // `result` is non-null here because `records` came from it. If "last_page" is missing, it
        // defaults to the current page, which hides the button.
        int currentPage = deposits ? depositPageNo : withdrawPageNo;
        if (currentPage < result.optInt("last_page", currentPage)) button(body, "加载更多", false, () -> loadMoreFundRecords(deposits));
    }
    private void loadMoreFundRecords(boolean deposits) {
        JSONObject state = deposits ? depositState : withdrawState;
        JSONObject paginator = state == null ? null : state.optJSONObject("records");
        if (paginator == null) return;
        // The page counter only advances after a successful merge, so a failed request leaves the
        // same page to retry.
        int nextPage = (deposits ? depositPageNo : withdrawPageNo) + 1;
        String type = deposits ? "deposit" : "withdraw";
        runIo(() -> api.get("/api/escrow/" + type + "/records?page=" + nextPage + "&page_size=20").getJSONObject("data"), result -> {
            JSONArray current = paginator.optJSONArray("data"), added = result.optJSONArray("data");
            if (current == null || added == null) { error("资金记录格式错误"); return; }
            for (int index = 0; index < added.length(); index++) current.put(added.optJSONObject(index));
            // "last_page" is refreshed from the newest response. If that response lacks it, it
            // falls back to `nextPage`, which stops further loading.
            try { paginator.put("last_page", result.optInt("last_page", nextPage)); } catch (Exception exception) { error("资金记录更新失败"); return; }
            if (deposits) depositPageNo = nextPage; else withdrawPageNo = nextPage;
            render();
        });
    }
    /**
     * Missing, empty or non-numeric amounts display as "0.0000" instead of failing the whole page.
     */
    private String safeAmount(String value) {
        try { return grouped(new BigDecimal(value)); }
        catch (Exception exception) { return "0.0000"; }
    }
    private void agentPage() {
        title("我的下级");
        if (agentData == null) { note(body, "正在获取团队记录…"); return; }
        if (!agentData.optBoolean("is_agent")) { card().addView(label("仅总代理可查看下级", 16, ink, true)); return; }
        JSONArray list = agentData.optJSONArray("list");
        // With no list, only the title is shown.
        if (list == null) return;

        LinearLayout summary = card();
        summary.setBackground(background(dark ? -15125437 : -1904907, 12)); summary.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout statsRow = row();
        String[][] stats = {{"全部下级", String.valueOf(agentData.optInt("total"))}, {"直属邀请", String.valueOf(agentData.optInt("direct_count"))}, {"总分润 (USDT)", safeAmount(agentData.optString("total_profit"))}};
        for (String[] item : stats) { LinearLayout cell = vertical(); cell.addView(label(item[0], 12, muted, false)); TextView value = label(item[1], 19, ink, true); value.setSingleLine(true); value.setAutoSizeTextTypeUniformWithConfiguration(12, 19, 1, 2); cell.addView(value); statsRow.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); }
        summary.addView(statsRow);

        TextView heading = label("团队成员", 15, ink, true); heading.setPadding(0, dp(15), 0, dp(7)); body.addView(heading);
        if (list.length() == 0) { note(body, "暂无下级成员"); return; }
        LinearLayout group = card(); group.setPadding(dp(14), 0, dp(14), 0);
        for (int index = 0; index < list.length(); index++) {
            JSONObject member = list.optJSONObject(index);
            if (member == null) continue;
            if (index > 0) hairline(group);
            LinearLayout line = row(); line.setGravity(Gravity.CENTER_VERTICAL); line.setPadding(0, dp(8), 0, dp(8));
            LinearLayout details = vertical();
            String name = textValue(member, "real_name"), publicUid = textValue(member, "public_uid");
            int level = member.optInt("level");
            details.addView(label(name.isEmpty() ? "未实名" : name, 15, ink, true));
            // Level 1 reads as direct; for example, level 3 reads "第 3 层".
            details.addView(label((publicUid.isEmpty() ? "UID —" : "UID " + publicUid) + (level == 1 ? "  直属" : "  第 " + level + " 层"), 12, muted, false));
            line.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout profit = vertical(); profit.setGravity(Gravity.END);
            profit.addView(label(safeAmount(member.optString("total_profit")) + " USDT", 14, accent, true));
            profit.addView(label("带来分润", 11, muted, false));
            line.addView(profit); group.addView(line);
        }
        if (hasMoreAgents()) button(body, "加载更多", false, this::loadMoreAgent);
    }
    private boolean hasMoreAgents() {
        // This counts pages, not list length, so skipped duplicates do not stall paging. For
        // example, page 2 with per_page 20 covers 40 members, so a total of 45 still shows the
        // button. Callers must ensure `agentData` is non-null.
        return agentPageNo * agentData.optInt("per_page", 20) < agentData.optInt("total");
    }
    private void loadMoreAgent() {
        // The `loading` check keeps repeated taps from fetching the same page twice.
        if (loading || agentData == null || !hasMoreAgents()) return;
        JSONArray current = agentData.optJSONArray("list");
        if (current == null) return;
        int nextPage = agentPageNo + 1;
        runIo(() -> api.get(agentTeamPath(nextPage)).getJSONObject("data"), merged -> {
            JSONArray incoming = merged.optJSONArray("list");
            if (incoming == null) throw new IllegalStateException("团队记录格式错误");
            // Members already listed are skipped by user id
            Set<Integer> seen = new HashSet<>();
            for (int index = 0; index < current.length(); index++) seen.add(current.optJSONObject(index).optInt("user_id"));
            for (int index = 0; index < incoming.length(); index++) {
                JSONObject member = incoming.optJSONObject(index);
                // `seen.add` returns false for repeats, which also removes duplicates within the
                // incoming page. Members without "user_id" all count as 0, so only the first of
                // them is kept.
                if (member != null && seen.add(member.optInt("user_id"))) current.put(member);
            }
            // The newest response becomes `agentData`, carrying the accumulated list, so "total"
            // and "per_page" reflect the latest page.
            try { agentData = merged.put("list", current); } catch (JSONException exception) { throw new IllegalStateException("团队记录格式错误", exception); }
            // This advances even when every incoming member was a duplicate, so the next tap asks
            // for a later page.
            agentPageNo = nextPage;
            render();
        });
    }

    private void commissionPage() {
        title("佣金记录");
        if (commissionData == null) { note(body, "下拉获取佣金记录"); return; }
        JSONArray logs = commissionData.optJSONArray("list");
        JSONObject summary = commissionData.optJSONObject("summary");
        if (logs == null) return;

        LinearLayout total = card(); total.setBackground(background(dark ? -12570596 : -331037, 16));
        total.addView(label("累计佣金", 13, muted, false));
        total.addView(label(safeAmount(summary != null ? summary.optString("total_earned", "0") : "0") + " USDT", 23, ink, true));

        LinearLayout filters = row(); filters.setBackground(background(surface, 12));
        compactAction(filters, commissionStart.isEmpty() ? "开始日期" : commissionStart, () -> pickCommissionDate(true));
        compactAction(filters, commissionEnd.isEmpty() ? "结束日期" : commissionEnd, () -> pickCommissionDate(false));
        // Reset clears both dates and drops the data, so `refresh` refetches unfiltered logs.
        compactAction(filters, "重置", () -> { commissionStart = ""; commissionEnd = ""; this.commissionData = null; refresh(); render(); });
        body.addView(filters);

        for (int index = 0; index < logs.length(); index++) {
            JSONObject log = logs.optJSONObject(index);
            if (log == null) continue;
            String created = textValue(log, "created_at");
            // The first ten characters hold the yyyy-MM-dd day. Zero-padded dates compare
            // correctly as strings, and shorter values are compared whole.
            String day = created.length() >= 10 ? created.substring(0, 10) : created;
            if (!commissionStart.isEmpty() && day.compareTo(commissionStart) < 0 || !commissionEnd.isEmpty() && day.compareTo(commissionEnd) > 0) continue;

            LinearLayout item = card();
            item.addView(label(safeAmount(log.optString("amount")) + " USDT", 17, ink, true));
            JSONObject source = log.optJSONObject("source");
            String sourceText = "来源未记录";
            if (source != null) {
                String sourceName = textValue(source, "real_name"), publicUid = textValue(source, "public_uid");
                sourceText = (source.optBoolean("is_self") ? "本人订单  " : "下级  ") + (sourceName.isEmpty() ? "实名未记录" : sourceName) + "  UID " + (publicUid.isEmpty() ? "—" : publicUid);
            }
            TextView sourceLabel = label(sourceText, 13, source == null ? muted : ink, false); sourceLabel.setPadding(0, dp(5), 0, 0);
            item.addView(sourceLabel);
            note(item, created);
            String orderNo = textValue(log, "order_no");
            if (!orderNo.isEmpty()) compactOrderNumberLine(item, "关联订单", orderNo);
        }
        // This compares against all loaded logs, including any hidden by the date filter. A
        // missing "total" hides the button.
        if (commissionData.optInt("total", logs.length()) > logs.length()) button(body, "加载更多", false, this::loadMoreCommission);
    }
    private String commissionPath(int page) {
        // Dates come only from the picker as digits and hyphens, so they are appended without
        // encoding.
        String path = "/api/escrow/merchant/ga-commission/logs?page=" + page + "&per_page=20&status=all";
        if (!commissionStart.isEmpty()) path += "&start_date=" + commissionStart;
        if (!commissionEnd.isEmpty()) path += "&end_date=" + commissionEnd;
        return path;
    }
    private void loadMoreCommission() {
        if (loading || commissionData == null) return;
        JSONArray current = commissionData.optJSONArray("list");
        // Paging stops once the loaded count reaches the server's total.
        if (current == null || current.length() >= commissionData.optInt("total")) return;
        int nextPage = commissionPageNo + 1;
        runIo(() -> api.get(commissionPath(nextPage)).getJSONObject("data"), merged -> {
            JSONArray incoming = merged.optJSONArray("list");
            if (incoming == null) throw new IllegalStateException("佣金记录格式错误");
            // Unlike the team list, `commissionData` keeps its first-page "total" and "summary".
            // Only the list grows.
            for (int index = 0; index < incoming.length(); index++) current.put(incoming.optJSONObject(index));
            commissionPageNo = nextPage;
            render();
        });
    }
    private void pickCommissionDate(boolean startPicker) {
        Calendar initial = Calendar.getInstance();
        new DatePickerDialog(this, (picker, year, month, day) -> {
            // The picker's month is zero-based, so month 0 becomes "01". `Locale.US` keeps the
            // digits ASCII for comparisons and query strings.
            String selected = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
            // Start must not be after end, and a start equal to the end is allowed. Either side
            // may be unset.
            if (startPicker && !commissionEnd.isEmpty() && selected.compareTo(commissionEnd) > 0 || !startPicker && !commissionStart.isEmpty() && selected.compareTo(commissionStart) < 0) { error("开始日期不能晚于结束日期"); return; }
            if (startPicker) commissionStart = selected; else commissionEnd = selected;
            // Dropping the data shows the fetch prompt until `refresh` repopulates it under the
            // new range.
            commissionData = null; refresh(); render();
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH)).show();
    }
    private void securityPage() {
        title("安全设置");
        // `securityMode` is 0 for the login password and 1 for the transaction password.
        segments(new String[]{"登录密码", "交易密码"}, securityMode == 0 ? "登录密码" : "交易密码", choice -> { securityMode = "登录密码".equals(choice) ? 0 : 1; render(); });
        LinearLayout form = card();
        String heading = securityMode == 0 ? "修改登录密码" : "设置交易密码";
        form.addView(label(heading, 17, ink, true));
        if (securityMode == 1) note(form, "交易密码为 6 位数字，用于资金操作验证。");
        EditText first = field(form, securityMode == 0 ? "新密码（8–16 位）" : "6 位数字交易密码", true);
        EditText second = field(form, securityMode == 0 ? "确认新密码" : "确认交易密码", true);
        if (securityMode == 1) { first.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); second.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); }
        EditText code = field(form, "邮箱验证码", false); code.setInputType(InputType.TYPE_CLASS_NUMBER);
        String email = user == null ? "" : textValue(user, "email");
        if (!email.isEmpty()) note(form, "验证码发送至 " + maskEmail(email));
        // The same code request, with type 2, serves both modes.
        button(form, "发送验证码", false, () -> runIo(() -> { api.post("/api/user/getCode", new JSONObject().put("type", 2)); return true; }, value -> message("验证码已发送")));
        button(form, securityMode == 0 ? "确认修改" : "确认设置", true, () -> {
            // Passwords are compared untrimmed, while the verification code is trimmed.
            String password = first.getText().toString(), confirmed = second.getText().toString(), verification = code.getText().toString().trim();
            if (!password.equals(confirmed)) { error("两次密码不一致"); return; }
            // Length counts UTF-16 characters.
            if (securityMode == 0 && (password.length() < 8 || password.length() > 16)) { error("登录密码须为 8–16 位"); return; }
            if (securityMode == 1 && !password.matches("[0-9]{6}")) { error("交易密码须为 6 位数字"); return; }
            if (!verification.matches("[0-9]{6}")) { error("请输入 6 位邮箱验证码"); return; }
            // The mode is captured so switching tabs during the request changes neither the
            // endpoint nor the message.
            int mode = securityMode;
            runIo(() -> {
                JSONObject payload = new JSONObject().put("email_code", verification);
                if (mode == 0) { payload.put("password", password).put("password_confirmation", confirmed); api.post("/api/user/updatePassword", payload); }
                else { payload.put("payword", password).put("payword_confirmation", confirmed); api.post("/api/user/setOrResetPaypwd", payload); }
                return true;
            }, value -> { first.setText(""); second.setText(""); code.setText(""); message(mode == 0 ? "登录密码已更新" : "交易密码已更新"); });
        });
    }
    private String maskEmail(String email) { int index = email.indexOf('@'); return index < 1 ? "***" : email.substring(0, 1) + "***" + email.substring(index); }
}
