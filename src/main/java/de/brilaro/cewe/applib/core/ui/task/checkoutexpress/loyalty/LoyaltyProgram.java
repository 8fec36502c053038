/*
 * Describes the loyalty programs the app supports, each with its XTCI id and name, its string
 * resources and its own id check. sSupportedPrograms holds the two concrete programs, payback and
 * cumulus, as anonymous subclasses. findProgram picks one by id and/or name. checkCumulusId
 * performs the cumulus check-digit test that the cumulus verifyLoyaltyId relies on.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import de.brilaro.cewe.applib.core.R;

public abstract class LoyaltyProgram {
    int xtciId;
    String xtciName;
    @StringRes int nameRes;
    @StringRes int loyaltyIdRes;
    @StringRes int enterLoyaltyIdRes;
    @StringRes int loyaltyIdPrefix;
    @StringRes int noLoyaltyProgram;

    public LoyaltyProgram(int xtciId, String xtciName, @StringRes int nameRes, @StringRes int loyaltyIdRes, @StringRes int enterLoyaltyIdRes, @StringRes int loyaltyIdPrefix, @StringRes int noLoyaltyProgram) {
        this.xtciId = xtciId;
        this.xtciName = xtciName;
        this.nameRes = nameRes;
        this.loyaltyIdRes = loyaltyIdRes;
        this.enterLoyaltyIdRes = enterLoyaltyIdRes;
        this.loyaltyIdPrefix = loyaltyIdPrefix;
        this.noLoyaltyProgram = noLoyaltyProgram;
    }

    /**
     * Per-program resource, unlike the static getNoLoyaltyProgram, which always returns the same
     * resource.
     */
    public int getNoLoyaltyProgramStr() {
        return noLoyaltyProgram;
    }

    public int getXtciId() {
        return xtciId;
    }

    public String getXtciName() {
        return xtciName;
    }

    public int getNameRes() {
        return nameRes;
    }

    public int getLoyaltyIdRes() {
        return loyaltyIdRes;
    }

    public int getEnterLoyaltyIdRes() {
        return enterLoyaltyIdRes;
    }

    public int getLoyaltyIdPrefix() {
        return loyaltyIdPrefix;
    }

    public static int getNoLoyaltyProgram() {
        return R.string.no_loyalty_program;
    }

    /**
     * An invalid id is reported here by InvalidPaybackId; the cumulus check either returns the id
     * or throws, so its result is true or an exception.
     */
    abstract boolean verifyLoyaltyId(String loyaltyId) throws ViewLoyalty.InvalidPaybackId;

    // list of different loyalty programs
    static final LoyaltyProgram[] sSupportedPrograms = new LoyaltyProgram[]{
            new LoyaltyProgram(2, "payback", R.string.ec_loyalty_programm, R.string.ec_loyaltyID, R.string.ec_enter_loyaltyID_payback, R.string.loyalty_program_payback_prefix, R.string.no_loyalty_program) {
                @Override
                boolean verifyLoyaltyId(String loyaltyId) throws ViewLoyalty.InvalidPaybackId {
                    return ViewLoyalty.performPayBackLuhnCheck(loyaltyId) != null;
                }
            },
            new LoyaltyProgram(4, "cumulus", R.string.ec_loyalty_programm_cumulus, R.string.ec_loyaltyID_cumulus, R.string.ec_enter_loyaltyID_cumulus, 0, R.string.no_loyalty_program_cumulus) {
                @Override
                boolean verifyLoyaltyId(String loyaltyId) throws ViewLoyalty.InvalidPaybackId {
                    return LoyaltyProgram.checkCumulusId(loyaltyId) != null;
                }
            }
    };

    public static LoyaltyProgram[] getSupportedPrograms() {
        return sSupportedPrograms;
    }

        /**
         * A zero id or null name acts as a wildcard. For example, (4, null) returns cumulus, (0,
         * "payback") returns payback, and (0, null) returns the first entry. If nothing matches,
         * the result is null.
         */
        public static LoyaltyProgram findProgram(@Nullable int xtciId, @Nullable String xtciName) {
        for (LoyaltyProgram p: sSupportedPrograms) {
            if ((xtciId == 0 || p.getXtciId() == xtciId) &&
                    (xtciName == null || xtciName.equals(p.getXtciName())))
                return p;
        }
        return null;
    }

    /**
     * Validates a Cumulus id: it must start with "2099" and its last digit must
     * match the check digit computed over the first 12 digits with alternating
     * weights 1 and 3.
     */
    static final String checkCumulusId(final String cumulusId) throws ViewLoyalty.InvalidPaybackId {
        if (cumulusId == null || cumulusId.isEmpty())
            throw new ViewLoyalty.InvalidPaybackId("CumulusID not set or empty");
        else if (!cumulusId.startsWith("2099"))
            throw new ViewLoyalty.InvalidPaybackId("CumulusID prefix not valid");

        // The last character is the check digit, and digits 1 to 12 are weighted. For example,
        // "2099000000002" gives sum 2+0+9+27=38, then (10-8)%10=2, which matches. Ids shorter than
        // 12 characters or with non-digits throw runtime exceptions rather than InvalidPaybackId.
        int checkDigit = Integer.parseInt("" + cumulusId.charAt(cumulusId.length() - 1));
        int sum = 0, factor = 1;
        for (int i = 0; i < 12; i++) {
            sum += Integer.parseInt("" + cumulusId.charAt(i)) * factor;
            // XOR with 2 toggles the weight between 1 and 3.
            factor ^= 2;
        }
        // The outer %10 maps a sum ending in 0 to check digit 0 instead of 10.
        int product = (10 - (sum % 10)) % 10;
        if (checkDigit != product) throw new ViewLoyalty.InvalidPaybackId("Invalid Cumulus id");

        return cumulusId;
    }
}
