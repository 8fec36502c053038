package de.brilaro.android.views;

import java.util.List;

import std.datasource.DSErr;

public interface IViewStateError {

    /**
     * set the view in a error state (also hiding everything is a error state ;)..)
     * Normally, the view should be enabled once data was loaded or refreshed or what ever...
     *
     * @param errors
     */
    void setViewStateToError(List<? extends DSErr> errors);

    /**
     * returns you if the view is in a error state
     *
     * @return
     */
    boolean isViewInStateError();
}
