package projekte.hellwachmedien.de.hellwachappwrapper.modul.qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import projekte.hellwachmedien.de.hellwachappwrapper.MainActivity;
import projekte.hellwachmedien.de.hellwachappwrapper.modul.IModul;

public class QRScanner implements IModul {

    /**
     * Compared only in the fallback branch of onActivityResult; doOverride does not pass it to the
     * integrator.
     */
    private static final int requestCode = 10;

    @Override
    public boolean overrideUrl(WebView view, String url) {
        if (url.startsWith("hwqr://")) {
            return true;
        }
        return false;
    }

    @Override
    public void doOverride(MainActivity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        // Limits the scanner to QR codes. The beep is off and orientation is unlocked, so the scan
        // runs silently in any rotation.
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt("QR Code");
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    private static AlertDialog showDialog(final Activity activity, CharSequence title,
                                          CharSequence message, CharSequence yesButton, CharSequence noButton) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(yesButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri
                                .parse("market://search?q=pname:com.google.zxing.client.android");
                        Intent intent = new Intent("android.intent.action.VIEW",
                                uri);
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                        }
                    }
                });
        downloadDialog.setNegativeButton(noButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        return downloadDialog.show();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent, MainActivity activity) {

        // ZXing returns null when the result does not belong to its own scan request, which passes
        // control on to the request-code check below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {

            String contents= result.getContents ();

            // A cancelled scan gives null contents; the result still counts as handled and true is
            // returned.
            if (contents != null) {

                if(contents.startsWith("http")) {

                    Intent i = new Intent(activity, MainActivity.class);
                    i.putExtra("URLTOLOAD", contents);
                    i.putExtra("OLDURL", contents);

                    // The colour is forwarded under "COLOR" only when getRgbCode returns non-null.
                    if(activity.getRgbCode()!=null) {

                        i.putExtra("COLOR", activity.getRgbCode());
                    }

                    activity.startActivity(i);


                } else {
                    // Plain text, numbers and other non-link content are shown as "Ergebnis:
                    // <text>" instead of being loaded.
                    Toast.makeText(activity, "Ergebnis: " + result.getContents(), Toast.LENGTH_LONG).show();
                }
            }

            return true;
        }

        // Fallback for results using request code 10 that ZXing did not parse; it reads the
        // scanner's raw extras directly.
        if (requestCode == QRScanner.requestCode) {

            if (resultCode == Activity.RESULT_OK) {

                // Read only on RESULT_OK; unlike the branch above, this one forwards no colour.
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                // Handle successful scan

                if (contents != null && contents.startsWith("http")) {

                    Intent i = new Intent(activity, MainActivity.class);
                    i.putExtra("URLTOLOAD", contents);
                    i.putExtra("OLDURL", contents);

                    activity.startActivity(i);


                } else {
                    // Missing or non-link contents are reported with their format, e.g.
                    // "Fehler:null Format:null" when both extras are absent.
                    Toast.makeText(activity, "Fehler:" + contents + " Format:" + format, Toast.LENGTH_LONG).show();
                }


            }
            return true;

        }

        // False when neither ZXing's parser nor request code 10 matched.
        return false;

    }
}
