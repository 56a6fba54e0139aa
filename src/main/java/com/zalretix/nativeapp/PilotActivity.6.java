package com.zalretix.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotActivity extends Activity {
    private final EscrowApiClient api = new EscrowApiClient();
    private final Uri[] kycPhotoUris = new Uri[3];
    private final TextView[] kycPhotoLabels = new TextView[3];

    private LinearLayout body;
    private JSONArray notifications = new JSONArray();
    private JSONArray tickets = new JSONArray();
    private JSONObject selectedNotification;
    private int unreadCount;

    private JSONObject inviteInfo;
    private JSONObject kycStatus;
    private JSONObject merchantApplyStatus;

    private String inviteQrLink;
    private Bitmap inviteQrBitmap;


    private boolean dark;

    private int accent;

    private int ink;

    private int muted;

    private int surface;


    private void ticketsPage() { title("工单记录");
  // Status 0, 1 and 2 have their own labels, and any other value is shown as closed.
  if (tickets.length()==0) { TextView e=label("暂无工单",14,muted,false); e.setGravity(Gravity.CENTER); e.setPadding(0,dp(52),0,0); body.addView(e); return; }
  for (int i=0;i<tickets.length();i++) { JSONObject t=tickets.optJSONObject(i); if(t==null) continue; LinearLayout c=card(); c.addView(label(t.optString("title"),16,ink,true)); c.addView(label(t.optString("ticketNo")+"  ·  "+displayTime(t.optString("createdAt")),11,muted,false)); c.addView(label(t.optInt("status")==0?"待处理":t.optInt("status")==1?"处理中":t.optInt("status")==2?"已解决":"已关闭",12,accent,true)); } }

    /**
     * A notification counts as unread while read_at is missing or empty.
     */
    private boolean unread(JSONObject n) { return textValue(n,"read_at").isEmpty(); }
    /**
     * Clearing runs two requests in order: it marks everything read, then fetches the list again.
     * A missing data array becomes empty, so the page still renders.
     */
    private void notificationsPage() { LinearLayout head=row(); head.addView(label("通知中心",24,ink,true), new LinearLayout.LayoutParams(0,-2,1)); TextView clear=label("清除未读",13,accent,true); clear.setGravity(Gravity.CENTER); clear.setPadding(dp(13),dp(11),dp(13),dp(11)); clear.setBackground(background(surface,10)); head.addView(clear); body.addView(head); clear.setOnClickListener(v->runIo(()->{api.get("/api/user/batchReadNotifiables"); return api.get("/api/user/myNotifiables").getJSONObject("data");},j->{notifications=j.optJSONArray("data"); if(notifications==null) notifications=new JSONArray(); unreadCount=0; render(); message("已清除未读");}));
  // Entries without a data object are skipped instead of being drawn as blank cards.
  for(int i=0;i<notifications.length();i++){ JSONObject n=notifications.optJSONObject(i); if(n==null) continue; JSONObject d=n.optJSONObject("data"); if(d==null) continue; LinearLayout c=card(); LinearLayout line=row(); if(unread(n)){ View dot=new View(this); dot.setBackground(background(0xFFE65060,4)); LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(dp(7),dp(7)); dp.rightMargin=dp(8); line.addView(dot,dp); } line.addView(label(d.optString("title"),16,ink,true), new LinearLayout.LayoutParams(0,-2,1)); c.addView(line); note(c,d.optString("content")); c.setContentDescription("查看通知 "+d.optString("title")); c.setOnClickListener(v->openNotification(n)); } }
    /**
     * A positive order_id takes priority, and the title check is only a fallback to the order
     * list.
     */
    private void notificationDetailPage(){ if(selectedNotification==null) return; JSONObject d=selectedNotification.optJSONObject("data"); if(d==null) return; title(d.optString("title","通知详情")); LinearLayout c=card(); c.addView(label("通知内容",16,ink,true)); note(c,d.optString("content")); if(d.optInt("order_id")>0) button(body,"查看对应订单",true,()->openNotificationOrder(d.optInt("order_id"))); else if(d.optString("title").contains("订单")) button(body,"查看订单列表",false,()->navigate("orders")); }
    private String unavailableName(String field){return "";}
    /**
     * Both statuses must be loaded before the steps are shown. Otherwise only the refresh hint
     * appears.
     */
    private void onboardingPage() { title("开启OTC商家服务"); LinearLayout hero=card(); hero.setBackground(background(dark?0xFF193443:0xFFE2EEF5,16)); hero.addView(label("完成认证，开始交易",20,ink,true)); note(hero,"完成实名认证后阅读并确认OTC商家须知，即可开通OTC商家身份。请先设置收付款方式及挂单，再开启接单。"); if(kycStatus!=null && merchantApplyStatus!=null){ String status=textValue(kycStatus,"status"); LinearLayout kyc=card(); kyc.addView(label("01  实名认证",17,ink,true)); note(kyc,"approved".equals(status)?"已通过":"pending".equals(status)?"审核中":"rejected".equals(status)?"已驳回，请修改资料":"待提交"); button(kyc,"查看实名认证",false,()->navigate("kyc")); LinearLayout merchant=card(); merchant.addView(label("02  OTC商家申请",17,ink,true)); note(merchant,merchantApplyStatus.optBoolean("has_applied")?textValue(merchantApplyStatus,"status_text"):("approved".equals(status)?"待提交":"实名认证通过后可申请")); button(merchant,merchantApplyStatus.optBoolean("has_applied")?"查看申请状态":"申请成为OTC商家",false,()->navigate("merchant-apply")); button(body,"退出账号",false,()->new SurfaceDialog().setTitle("退出账号").setMessage("退出后将清除当前设备上的登录会话。").setNegativeButton("取消",null).setPositiveButton("退出",(d,w)->signOut()).show()); } else note(body,"下拉获取最新审核状态"); }
    private void invitePage() {
        title("邀请好友");
        if (inviteInfo == null) {
            note(body, "正在获取邀请信息…");
            return;
        }
        LinearLayout card = card();
        card.setBackground(background(dark ? 0xFF193443 : 0xFFE2EEF5, 16));
        card.addView(label("邀请好友，一起交易", 20, ink, true));
        gap(card, 14);
        String code = textValue(inviteInfo, "invite_code");
        // Returning here leaves the card with only its heading and this note, so no copy line or
        // QR is shown.
        if (code.isEmpty()) {
            note(card, "邀请码暂不可用");
            return;
        }
        inviteCopyLine(card, "邀请码", code, true);
        String link = inviteRegistrationLink(code);
        if (!link.isEmpty()) {
            gap(card, 8);
            inviteCopyLine(card, "邀请链接", link, false);
            LinearLayout qrBlock = vertical();
            qrBlock.setGravity(Gravity.CENTER_HORIZONTAL);
            qrBlock.setPadding(dp(14), dp(16), dp(14), dp(14));
            qrBlock.setBackground(background(surface, 14));
            LinearLayout.LayoutParams qrP = new LinearLayout.LayoutParams(-1, -2);
            qrP.topMargin = dp(18);
            card.addView(qrBlock, qrP);
            ImageView qr = inviteQrImage(link);
            if (qr != null) {
                qrBlock.addView(qr, new LinearLayout.LayoutParams(dp(220), dp(220)));
                TextView cap = label("扫码注册 · 分享给好友", 12, muted, false);
                cap.setGravity(Gravity.CENTER);
                cap.setPadding(0, dp(9), 0, 0);
                qrBlock.addView(cap);
            } else {
                note(qrBlock, "二维码暂不可用，请复制邀请链接");
            }
        }
        // This note is added to body, not the card, so it appears below the whole invite card.
        if (isolatedPilot()) {
            note(body, "隔离预览二维码仅供页面检查");
        }
    }

    private void inviteCopyLine(LinearLayout card, String label, String value, boolean bigValue) {
        card.addView(label(label, 11, muted, false));
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The invite code is shown large in the accent colour. Links stay small and monospaced so
        // long values stay readable.
        TextView v = label(value, bigValue ? 20 : 12, bigValue ? accent : ink, bigValue);
        v.setTextIsSelectable(true);
        if (!bigValue) v.setTypeface(Typeface.MONOSPACE);
        row.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
        copyIcon(row, label, value);
        card.addView(row);
    }


    /**
     * Returns "" when no link can be built, and the caller then shows neither the link line nor
     * the QR block. Codes must be 1 to 64 ASCII letters or digits.
     */
    private String inviteRegistrationLink(String code) {
        if (!code.matches("[A-Za-z0-9]{1,64}")) return "";
        String origin = getString(R.string.escrow_api_origin);
        // A non-HTTPS origin is accepted only in the isolated pilot.
        if (!origin.startsWith("https://") && !isolatedPilot()) return "";
        return origin + "/register?ref=" + Uri.encode(code);
    }

    private ImageView inviteQrImage(String link) {
        try {
            // Reuse the cached bitmap while the link is unchanged
            if (inviteQrBitmap == null || !link.equals(inviteQrLink)) {
                // The size is in device pixels. At density 3.0, dp(220) = 660, so the pixel array
                // holds 660 * 660 = 435,600 ints.
                int px = dp(220);
                EnumMap<EncodeHintType, Object> hints =
                        new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.ERROR_CORRECTION,
                        ErrorCorrectionLevel.M);
                hints.put(EncodeHintType.MARGIN, 2);
                BitMatrix matrix = new QRCodeWriter().encode(
                        link, BarcodeFormat.QR_CODE, px, px, hints);
                int[] pixels = new int[px * px];
                for (int y = 0; y < px; y++) {
                    for (int x = 0; x < px; x++) {
                        // The array is row-major, so the index is y * px + x. BitMatrix.get takes
                        // the column first.
                        pixels[y * px + x] =
                                matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                // RGB_565 is enough because only black and white are written, and it uses half the
                // memory of ARGB_8888.
                inviteQrBitmap = Bitmap.createBitmap(
                        pixels, px, px, Bitmap.Config.RGB_565);
                inviteQrLink = link;
            }
            ImageView image = new ImageView(this);
            image.setImageBitmap(inviteQrBitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("邀请注册二维码");
            return image;
        } catch (Exception failure) {
            Log.w("ZALRETIX_READ",
                    "section=invite_qr reason=" + readFailureCode(failure));
            return null;
        }
    }

    /**
     * Unlike the invite QR, this one is never cached, so a new bitmap is encoded on every call.
     */
    private ImageView addressQrImage(String address) {
        try {
            int px = dp(220);
            EnumMap<EncodeHintType, Object> hints =
                    new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION,
                    ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 2);
            BitMatrix matrix = new QRCodeWriter().encode(
                    address, BarcodeFormat.QR_CODE, px, px, hints);
            int[] pixels = new int[px * px];
            for (int y = 0; y < px; y++) {
                for (int x = 0; x < px; x++) {
                    pixels[y * px + x] =
                            matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            ImageView image = new ImageView(this);
            image.setImageBitmap(Bitmap.createBitmap(
                    pixels, px, px, Bitmap.Config.RGB_565));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("平台 TRC20 收款地址二维码");
            return image;
        } catch (Exception failure) {
            Log.w("ZALRETIX_READ",
                    "section=deposit_qr reason=" + readFailureCode(failure));
            return null;
        }
    }


    /**
     * The page number is appended as given, 20 rows per page.
     */
    private String agentTeamPath(int page){
        return "/api/escrow/merchant/agents/merchant-profits?scope=team&per_page=20&page="+page;
    }


    /**
     * The upload form appears only for not_submitted or rejected. A rejected record is prefilled
     * with the full name and ID number. Picker i uses request code 4100 + i (4100 to 4102), and
     * the same index is used in kycPhotoUris and kycPhotoLabels.
     */
    private void kycPage(){title("实名认证");if(kycStatus==null){note(body,"下拉获取认证状态");return;}String status=textValue(kycStatus,"status");String label="not_submitted".equals(status)?"待提交实名认证":"pending".equals(status)?"资料审核中":"approved".equals(status)?"已通过实名认证":"rejected".equals(status)?"认证未通过":"认证状态待确认";LinearLayout card=card();card.setBackground(background("approved".equals(status)?dark?0xFF193B33:0xFFE3EEE9:"rejected".equals(status)?dark?0xFF43212B:0xFFF7E1E6:dark?0xFF193443:0xFFE2EEF5,16));card.addView(label(label,19,ink,true));String realName=textValue(kycStatus,"realName"),idCard=textValue(kycStatus,"idCard");if(!realName.isEmpty())detailLine(card,"姓名",realName,false);if(!idCard.isEmpty())detailLine(card,"证件号",idCard,false);if("approved".equals(status))detailTimeLine(card,"通过时间",displaySeconds(textValue(kycStatus,"approvedAt")));if("rejected".equals(status))note(card,"未通过原因："+textValue(kycStatus,"rejectReason"));if(!"not_submitted".equals(status)&&!"rejected".equals(status))return;LinearLayout required=card();required.addView(label("所需资料",16,ink,true));note(required,"姓名、18 位身份证号码、身份证正面与反面照片、手持身份证照片。");note(required,"证件照片将通过私有上传接口提交，仅供实名认证审核使用。");LinearLayout form=card();EditText realNameInput=field(form,"真实姓名",false),idInput=field(form,"18 位身份证号码",false);if("rejected".equals(status)){realNameInput.setText(textValue(kycStatus,"realNameFull"));idInput.setText(textValue(kycStatus,"idCardFull"));}String[]labels={"身份证正面","身份证反面","手持身份证照片"};for(int i=0;i<3;i++){final int index=i;TextView picker=label(labels[i]+(kycPhotoUris[i]==null?" · 请选择图片":" · 已选择"),14,ink,true);picker.setPadding(dp(12),dp(13),dp(12),dp(13));picker.setBackground(background(dark?0xFF29323C:0xFFE9F0F4,12));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=dp(10);form.addView(picker,params);kycPhotoLabels[i]=picker;picker.setOnClickListener(v->{Intent intent=new Intent(Intent.ACTION_GET_CONTENT);intent.setType("image/*");intent.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(Intent.createChooser(intent,"选择"+labels[index]),4100+index);});}button(form,"提交实名认证",true,()->submitKyc(realNameInput,idInput));}


    /**
     * Reads the whole picked image into memory and rejects anything over 5 MB (5 * 1024 * 1024 =
     * 5,242,880 bytes). A null stream from the resolver becomes an IllegalArgumentException, and
     * try-with-resources closes the stream on every exit.
     */
    private byte[] readSelectedImage(Uri uri) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new IllegalArgumentException("无法读取所选照片");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // The limit is checked before writing, so the buffer never holds more than the
                // cap. A file of exactly 5,242,880 bytes passes, and one more byte fails. A read
                // of 0 bytes just loops again; only -1 ends the loop.
                if (output.size() + read > 5 * 1024 * 1024) {
                    throw new IllegalArgumentException("每张照片须在 5MB 以内");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
