/*
 * Application subclass that starts ACRA crash reporting when the process is created and then
 * enables its reporter. Reports go out as JSON by HTTP PUT, with basic authentication, to the
 * endpoint set in the @ReportsCrashes annotation.
 */
package br.com.fendenor.mksac.app;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
formKey = "",
httpMethod = HttpSender.Method.PUT,
reportType = HttpSender.Type.JSON,
formUri = "https://crash-reports.example:8080/acra-mksac/_design/acra-storage/_update/report",
formUriBasicAuthLogin = "REPORT_USER",
formUriBasicAuthPassword = "REPORT_PASSWORD"
)
public class MKSacApplication extends Application {
     
    @Override
    public void onCreate() {
         
        super.onCreate();
         
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        ACRA.getErrorReporter().setEnabled(true);
    }
 
}
