/*
 * A FrameLayout that inflates the ssl_information layout and fills its text views with a
 * certificate's issued-to and issued-by names and its validity dates. Every constructor runs
 * initUI, so the content exists whether the view is built in code or from XML.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.cewe.applib.core.R;

import java.util.Date;

public class ViewSSLInformation extends FrameLayout{

    private ViewGroup mContent;

    public ViewSSLInformation(@NonNull Context context) {
        super(context);
        initUI();
    }

    public ViewSSLInformation(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public ViewSSLInformation(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI();
    }

    private void initUI() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflated without a parent, so the layout root's own layout params are dropped and
        // FrameLayout's defaults apply when it is added.
        mContent = (ViewGroup) inflater.inflate(R.layout.ssl_information, null);
        addView(mContent);
    }

    /**
     * Each setter looks up its text view by id on every call. If the layout has no such id,
     * findViewById returns null and setText throws.
     */
    public void setIssuedToCommonName(String issuedToCommonName){
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issues_to_common_name);
        view.setText(issuedToCommonName);
    }
    public void setIssuedToOrganizationName(String issuedToOrganizationName){
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issues_to_organization);
        view.setText(issuedToOrganizationName);
    }

    public void setIssuedToOrganizationalUnitName(String issuedToOrganizationalUnit){
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issues_to_organizational_unit);
        view.setText(issuedToOrganizationalUnit);
    }

    public void setIssuedByCommonName(String issuedByCommonName){
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issued_by_common_name);
        view.setText(issuedByCommonName);
    }
    public void setIssuedByOrganizationName(String issuedByOrganizationName){
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issued_by_organization);
        view.setText(issuedByOrganizationName);
    }

    public void setIssuedByOrganizationalUnitName(String issuedByOrganizationalUnit){
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issued_by_organizational_unit);
        view.setText(issuedByOrganizationalUnit);
    }

    /**
     * Date.toString formats in the device's default time zone in the fixed "EEE MMM dd HH:mm:ss
     * zzz yyyy" form; a null date throws NullPointerException.
     */
    public void setValidNotAfterDate(Date notAfter) {
        AppCompatTextView view= mContent.findViewById(R.id.ssl_info_common_valid_not_after);
        view.setText(notAfter.toString());
    }

    public void setValidNotBeforeDate(Date notBefore) {
        AppCompatTextView view= mContent.findViewById(R.id.ssl_info_common_valid_not_before);
        view.setText(notBefore.toString());
    }
}
