/*
 * Formats USDT amounts to four decimals by truncating toward zero, rewrites amounts inside ledger
 * text the same way, and validates typed quantities.
 */
package com.zalretix.nativeapp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display policy for USDT: four decimals, rounded down only for presentation.
 */
public final class UsdtFormat {
    private static final Pattern LEDGER_AMOUNT =
            Pattern.compile("(?<![\\d.])([+-]?\\d+(?:\\.\\d+)?)(?=\\s*USDT\\b)");

    /**
     * RoundingMode.DOWN drops extra digits toward zero: 1.23459 shows as 1.2345, -1.23459 as
     * -1.2345, and 2 as 2.0000.
     */
    public static String display(BigDecimal amount) {
        return amount.setScale(4, RoundingMode.DOWN).toPlainString();
    }

    public static String display(String amount) {
        return display(new BigDecimal(amount));
    }

    /**
     * Only numbers directly followed by USDT and not preceded by a digit or dot change; an
     * explicit plus is re-added because BigDecimal drops it, so +3.141592 USDT becomes +3.1415
     * USDT.
     */
    public static String ledgerText(String text) {
        Matcher matcher = LEDGER_AMOUNT.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String number = matcher.group(1);
            String replacement = (number.startsWith("+") ? "+" : "") + display(number);
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * User-entered quantities accept at most twelve integer digits and four decimals;
     * anything else is rejected.
     */
    public static BigDecimal input(String value) {
        if (value == null || !value.matches("[0-9]{1,12}(\\.[0-9]{1,4})?")) {
            throw new IllegalArgumentException("USDT 数量最多保留 4 位小数");
        }
        return LocalState.amount(value);
    }
}
