/*
 * Installs a process-wide HttpParams factory so that every DefaultHttpParams created after
 * forcePreemptiveAuthentication runs has preemptive authentication switched on; params created
 * before the call keep their settings.
 */
package com.lanvezo.pas.content.commons.util.http;

import org.apache.commons.httpclient.params.DefaultHttpParams;
import org.apache.commons.httpclient.params.DefaultHttpParamsFactory;
import org.apache.commons.httpclient.params.HttpParams;

public class AxisUtil 
{   
    
    public static void forcePreemptiveAuthentication()
    {
         DefaultHttpParams.setHttpParamsFactory(new DefaultHttpParamsFactory()
         {
            protected HttpParams createParams() 
            {
            HttpParams params = super.createParams();
            params.setParameter("http.authentication.preemptive", true);
            return params;
            }
         });
    }
     

}
