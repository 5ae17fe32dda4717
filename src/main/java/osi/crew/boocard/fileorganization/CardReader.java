package osi.crew.boocard.fileorganization;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a BooID from another phone held to this one. The other side emulates a card (ISO-DEP) and
 * answers a SELECT of CARD_AID with the id as UTF-8 text, e.g. "<BooID>END", followed by the
 * status word 90 00. The text is handed to the AccountCallback, on the thread that discovered the
 * tag. Tags without ISO-DEP and failed reads give no callback.
 */
public class CardReader implements NfcAdapter.ReaderCallback {

    private static final String TAG = "CardReader";

    /**
     * AID of the app's card service: F0 (proprietary) followed by "BOOCARD" in ASCII. The
     * emulating side must register the same AID.
     */
    private static final String CARD_AID = "F0424F4F43415244";
    // ISO 7816-4 SELECT by AID: CLA INS P1 P2
    private static final String SELECT_APDU_HEADER = "00A40400";
    // "OK" status word of a reply
    private static final byte[] SELECT_OK_SW = {(byte) 0x90, (byte) 0x00};

    public interface AccountCallback {
        void onAccountReceived(String account);
    }

    private final AccountCallback accountCallback;

    public CardReader(AccountCallback accountCallback) {
        this.accountCallback = accountCallback;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            Log.i(TAG, "onTagDiscovered: not an ISO-DEP tag");
            return;
        }
        try {
            isoDep.connect();
            byte[] result = isoDep.transceive(buildSelectApdu(CARD_AID));
            int length = result != null ? result.length : 0;
            if (length >= 2 && result[length - 2] == SELECT_OK_SW[0] && result[length - 1] == SELECT_OK_SW[1]) {
                String account = new String(Arrays.copyOf(result, length - 2), StandardCharsets.UTF_8);
                Log.i(TAG, "onTagDiscovered: received " + account);
                accountCallback.onAccountReceived(account);
            } else {
                Log.i(TAG, "onTagDiscovered: no valid reply");
            }
        } catch (IOException | SecurityException e) {
            // SecurityException: a tag from an old intent that is no longer in range
            Log.e(TAG, "onTagDiscovered: " + e);
        } finally {
            try {
                isoDep.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * SELECT APDU for aid: header, Lc (AID length), AID, Le 00.
     */
    private static byte[] buildSelectApdu(String aid) {
        return hexStringToByteArray(SELECT_APDU_HEADER + String.format("%02X", aid.length() / 2) + aid + "00");
    }

    private static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
