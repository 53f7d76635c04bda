/*
 * Sends a voucher code with the device id to the licence server and hands the parsed answer to the
 * listener. startCheckVoucher starts the download, and the DownloadTask calls back either
 * downloadFinished, which parses the XML with a SAX handler, or downloadError. Each of these ends
 * in one listener.finished call, if a listener is set, carrying the error code, the licence and
 * the options found.
 */
package de.velravik.license;

import android.content.Context;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.license.xml.VoucherOption;
import de.velravik.maptripapplib.R;
import de.velravik.util.Log;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Activates a voucher for this device at the licence server. The server answers
 * &lt;voucher&gt;&lt;errorcode&gt;0&lt;/errorcode&gt;&lt;licence&gt;...&lt;/licence&gt;&lt;option value=".." voucher=".."
 * registDate=".." mapRelease=".."/&gt;...&lt;/voucher&gt;; anything else counts as an invalid voucher.
 */
public class LicenseManagerVoucher implements DownloadListener
{
    /**
     * Error code passed to the listener when the download fails.
     */
    private static final int ERROR_NO_CONNECTION = -1;
    /**
     * Error code for an answer that cannot be parsed, has no errorcode element, or says 0 without
     * a licence.
     */
    private static final int ERROR_INVALID_ANSWER = 1;

    private Context context;
    private LicenseManagerVoucherListener listener;
    /**
     * One task per instance, created with this object as its listener, so answers come back to
     * downloadFinished and downloadError.
     */
    private DownloadTask downloadTask = new DownloadTask(this);

    public LicenseManagerVoucher(Context c)
    {
        context = c;
    }

    public void setListener(LicenseManagerVoucherListener listener)
    {
        this.listener = listener;
    }

    /**
     * Sends the voucher with the device id; the listener gets the answer.
     */
    public void startCheckVoucher(String voucher)
    {
        // The voucher is trimmed and URL-encoded, so spaces around a pasted code do not reach the
        // server.
        String url = "http://" + context.getString(R.string.server_license) + "/IWLicensing/voucher.xml?cmd=activate"
                + "&voucher=" + URLEncoder.encode(voucher.trim())
                + "&id=" + ApiHelper.getDeviceId(context);
        Log.i("LicenseManagerVoucher", "startCheckVoucher " + url);
        downloadTask.startDownload(url);
    }

    @Override
    public void downloadStarted()
    {
    }

    @Override
    public void downloadProgress(long read, long total)
    {
    }

    @Override
    public void downloadFinished(String result, Object user)
    {
        VoucherXMLHandler handler = new VoucherXMLHandler();
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(handler);
            // A non-numeric errorcode or registDate also ends up in the catch below, because the
            // NumberFormatException is caught as well.
            xr.parse(new InputSource(new StringReader(result)));
        }
        catch (Exception e)
        {
            Log.e("LicenseManagerVoucher", "invalid answer " + e);
            // Whatever was read before the error (licence, options) is kept and still passed on
            // together with the error code.
            handler.errorCode = ERROR_INVALID_ANSWER;
        }

        // a voucher is valid only with an error code 0 and a licence
        if (handler.errorCode == 0 && (handler.licence == null || handler.licence.length() == 0))
        {
            handler.errorCode = ERROR_INVALID_ANSWER;
        }
        if (listener != null)
        {
            // Example: errorcode 0 with an empty licence is passed on as 1, while errorcode 7 is
            // passed on as it stands, together with whatever licence was read.
            listener.finished(handler.errorCode, handler.licence, handler.options);
        }
    }

    @Override
    public void downloadError(int error, Object user)
    {
        Log.e("LicenseManagerVoucher", "downloadError " + error);
        if (listener != null)
        {
            // A fresh empty list, as on the parse path, so options is never null for the listener.
            listener.finished(ERROR_NO_CONNECTION, null, new ArrayList<VoucherOption>());
        }
    }

    /**
     * Reads error code, licence and options of the server's answer.
     */
    private static class VoucherXMLHandler extends DefaultHandler
    {
        /**
         * Starts as the invalid-answer code, so an answer without an errorcode element counts as
         * invalid.
         */
        int errorCode = ERROR_INVALID_ANSWER;
        String licence;
        List<VoucherOption> options = new ArrayList<VoucherOption>();
        /**
         * Text of the current element, reset at every start and end tag so that the text of one
         * element never runs into the next.
         */
        private StringBuilder buf = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            buf = new StringBuilder();
            // The factory is namespace-aware, which makes localName carry the tag name.
            if (localName.equals("option"))
            {
                VoucherOption option = new VoucherOption();
                option.value = attributes.getValue("value");
                option.voucher = attributes.getValue("voucher");
                option.mapRelease = attributes.getValue("mapRelease");
                String registDate = attributes.getValue("registDate");
                if (registDate != null)
                {
                    // A registDate that is not a number throws here and ends the parse as an
                    // invalid answer.
                    option.registeredTimestamp = Long.parseLong(registDate);
                }
                // Options without a value attribute are dropped.
                if (option.value != null)
                {
                    options.add(option);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            // Trimmed, so whitespace and line breaks around the error code or licence do not
            // count.
            String value = buf.toString().trim();
            if (localName.equals("errorcode"))
            {
                // A later errorcode element overwrites an earlier one.
                errorCode = Integer.parseInt(value);
            }
            else if (localName.equals("licence"))
            {
                licence = value;
            }
            buf = new StringBuilder();
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            // SAX may deliver an element's text in several pieces, so the pieces are collected
            // until endElement.
            buf.append(ch, start, length);
        }
    }
}
