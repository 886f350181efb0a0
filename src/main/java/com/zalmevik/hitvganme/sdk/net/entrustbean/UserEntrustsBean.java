/*
 * Gson layout of the entrust reply: userEntrusts wraps the usrEntrust list.
 */
package com.zalmevik.hitvganme.sdk.net.entrustbean;

import java.util.List;

public class UserEntrustsBean {

    public UserEntrusts userEntrusts;

    public static class UserEntrusts {

        public List<UsrEntrust> usrEntrust;
    }
}
