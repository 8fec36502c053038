/*
 * Stand-in for the PerfectlyClear SDK class PerfectlyClear.PFCParam: the parameters of one correction, as plain
 * fields.
 */
package PerfectlyClear;

public class PFCParam {
    public boolean fb_bEnabled;
    public boolean re_bEnabled;
    public boolean core_bUseAutomaticStrengthSelection;
    public int core_iStrength;
    public int core_iMaxStrength;
    public boolean core_bAbnormalTintRemoval;
    public int core_eTint;
    public float core_fTintScale;
    public boolean core_bVibrancy;
    public int core_iVibrancy;
    public int core_iBlackEnhancement;
    public boolean core_bContrast;
    public int core_eContrast;
    public int core_iContrast;
    public boolean core_bSharpen;
    public float core_fSharpenScale;
    public boolean core_bInfrared;
    public int fb_iSkinToningMode;
    public float core_fInfrared;
    public boolean core_bDCF;
    public int core_fDCF;
    public boolean core_bLightDiffusion;
    public int core_eBias;
    public float core_fBiasScale;
}
