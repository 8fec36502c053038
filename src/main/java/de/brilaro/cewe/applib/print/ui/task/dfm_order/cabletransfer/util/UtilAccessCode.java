package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.util;

import android.util.Log;

import java.security.SecureRandom;

public class UtilAccessCode {
    private static String LOG_TAG = "UtilAccessCode";
    private static String letters = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isLocalClearanceCode(String code) {
        char[] codeToCheck = code.toCharArray();
        long codeInNumber = 0;
        for (char ch : codeToCheck) {
            if (ch == 'I' || ch == 'O') {
                return false;
            }
            // Digits accumulate most significant first, and index 0 is '1', so "111111" reads as 0
            // and passes.
            codeInNumber = codeInNumber * letters.length() + letters.indexOf(ch);
        }

        if (codeInNumber % 1838265 == 0) {
            return true;
        }
        return false;
    }

    public static String createLocalRandomCode() {
        StringBuilder localRandomCode = new StringBuilder();
        // nextInt(999) gives 0..998. The largest product, 1834588470, fits in an int and stays
        // below 35^6 = 1838265625, so six digits hold every value.
        long codeAsNumber = ((RANDOM.nextInt(999)) * 1838265 );
        int pos = 0;

        while (pos < 6)
        {
            int intRest = (int)(codeAsNumber % (long)letters.length());
            localRandomCode.insert(0, letters.substring(intRest, intRest+1));
            codeAsNumber = codeAsNumber / letters.length();
            pos++;
        }

        if (isLocalClearanceCode(localRandomCode.toString()))
        {
            return localRandomCode.toString();
        }
        else
        {
            Log.d(LOG_TAG, "recursion, localRandomCode ist not valid!");
            return createLocalRandomCode(); // recursion if created number is not valid
        }
    }
}
