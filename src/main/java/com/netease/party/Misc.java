/*
 * Bridges Android NFC tag reading and process-exit history to native code. nfcStartScan puts the
 * adapter in reader mode with handleNfcTag as the callback. handleNfcTag reads the tag's NDEF data
 * and reports through NativeInterface.NativeCallNfcCallback with status 0 (success, JSON text), -1
 * (no adapter or NFC disabled), -2 (no NDEF support or no records) or -3 (exception text). The two
 * exit-reason methods query ActivityManager for this app's package on API 30 and above. They
 * serialise each entry into a JSON object under an "ExitInfos" array, and return an empty string
 * on older systems or when the list is null.
 */
package com.netease.party;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.util.Log;

import com.netease.neox.NativeInterface;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Misc {
    private Client m_context;
    private NfcAdapter m_nfcAdapter;

    public Misc(Client context) {
        this.m_context = context;
    }

    public void handleNfcTag(Tag tag)
    {
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            // Try-with-resources closes the Ndef connection on every path, including when the
            // exception branch reports -3.
            try (ndef) {
                ndef.connect();
                NdefMessage ndefMessage = ndef.getNdefMessage();
                byte[] tagId = ndef.getTag().getId();
                String sTagId = "";
                for(int i = 0; i < tagId.length; ++i) {
                    // Each ID byte becomes two uppercase hex digits, so ID bytes 0x04 and 0xA1
                    // give "04A1". Negative bytes still format as two digits.
                    sTagId+= String.format("%02X", tagId[i]);
                }

                // 获取NDEF记录
                NdefRecord[] records = null != ndefMessage ? ndefMessage.getRecords() : null;
                if (records != null && records.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (NdefRecord record : records) {
                        // Payload bytes are decoded with the platform default charset and appended
                        // with no separator, so any type or prefix bytes inside a payload stay in
                        // the string.
                        String record_data = new String(record.getPayload());
                        sb.append(record_data);
                    }
                    JSONObject nfcJson = new JSONObject();
                    nfcJson.put("TagID", sTagId);
                    nfcJson.put("Payload", sb.toString());
                    NativeInterface.NativeCallNfcCallback(0, nfcJson.toString());
                } else {
                    // The tag supports NDEF but holds no message or no records, so it is reported
                    // like a non-NDEF tag.
                    NativeInterface.NativeCallNfcCallback(-2, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception's toString text is the payload, so native code gets the error
                // class and message.
                NativeInterface.NativeCallNfcCallback(-3, e.toString());
            }
        } else {
            NativeInterface.NativeCallNfcCallback(-2, "");
        }
    }

    public void nfcStartScan() {
        // The adapter is null on devices without NFC hardware; reader mode is requested only when
        // NFC is also switched on.
        m_nfcAdapter = NfcAdapter.getDefaultAdapter(m_context);
        if (m_nfcAdapter != null && m_nfcAdapter.isEnabled()) {
            // Polls NFC-A, B, F and V tags, suppresses the system sound, and passes no extra
            // options.
            m_nfcAdapter.enableReaderMode(
                    m_context,
                    this::handleNfcTag,
                    NfcAdapter.FLAG_READER_NFC_A |
                            NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_NFC_F |
                            NfcAdapter.FLAG_READER_NFC_V |
                            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    null
            );
        } else {
            NativeInterface.NativeCallNfcCallback(-1, "");
        }
    }

    public String getHistoricalProcessExitReasons(String pkgName) throws JSONException {
        ActivityManager am = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Passing pid 0 and maxNum 0 asks for every recorded exit of any process in the
            // package, with no count limit.
            List<ApplicationExitInfo> exitInfoList = am.getHistoricalProcessExitReasons(m_context.getPackageName(), 0, 0);
            if (exitInfoList == null) {
                return "";
            }
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            for (ApplicationExitInfo info : exitInfoList) {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("Description", info.getDescription());
                // ReasonId is the integer REASON_* constant of ApplicationExitInfo, and Time is
                // milliseconds since the epoch.
                jsonObject.put("ReasonId", info.getReason());
                jsonObject.put("Process", info.getProcessName());
                jsonObject.put("Time", info.getTimestamp());
                jsonArray.put(jsonObject);
            }

            json.put("ExitInfos", jsonArray);
            String jsonStr = json.toString();
            Log.d("Misc", "HistoricalProcessExitReasons: " + jsonStr);
            return jsonStr;
        }

        return "";
    }

    /**
     * Unlike the method above, this one catches JSONException and returns an empty string instead
     * of throwing.
     */
    public String getHistoricalProcessExitReasonsWithSize(int size) {
        ActivityManager am = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // size caps how many of the most recent exits are returned. A size of 0 means no
            // limit, so the result matches the method above.
            List<ApplicationExitInfo> exitInfoList = am.getHistoricalProcessExitReasons(m_context.getPackageName(), 0, size);
            if (exitInfoList == null) {
                return "";
            }
            try {
                JSONObject json = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (ApplicationExitInfo info : exitInfoList) {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("Description", info.getDescription());
                    jsonObject.put("ReasonId", info.getReason());
                    jsonObject.put("Process", info.getProcessName());
                    jsonObject.put("Time", info.getTimestamp());
                    jsonArray.put(jsonObject);
                }

                json.put("ExitInfos", jsonArray);
                String jsonStr = json.toString();
                Log.d("Misc", "HistoricalProcessExitReasons: " + jsonStr);
                return jsonStr;
            } catch (JSONException e) {
                Log.e("Misc", "Call getHistoricalProcessExitReasonsWithSize with json error!");
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }
}
