package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import android.widget.TextView;

public class ViewHolder {
    private TextView titleView;
    private TextView artistView;
    private TextView timeView;
    private TextView albumView;

    public TextView getBv() {
        return artistView;
    }

    public TextView getIv() {
        return timeView;
    }

    public TextView getSv() {
        return albumView;
    }

    public TextView getTv() {
        return titleView;
    }

    public void setBv(TextView bv) {
        this.artistView = bv;
    }

    public void setIv(TextView iv) {
        this.timeView = iv;
    }

    public void setSv(TextView sv) {
        this.albumView = sv;
    }

    public void setTv(TextView tv) {
        this.titleView = tv;
    }

}
