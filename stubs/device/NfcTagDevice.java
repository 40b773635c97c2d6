// Stand-in for an NFC tag held to the device: Robolectric has no tag service, so a Tag built here
// answers the reads that Ndef makes. A tag made with a null message is taken away before it is read.
package device;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public class NfcTagDevice extends INfcTag.Default {
    private final NdefMessage message;

    private NfcTagDevice(NdefMessage message) {
        this.message = message;
    }

    public static Tag ndefTag(byte[] id, NdefMessage message) {
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(id, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 1, 0L, new NfcTagDevice(message));
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    @Override
    public boolean isNdef(int handle) {
        return message != null;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return message;
    }

    @Override
    public boolean isPresent(int handle) {
        return message != null;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }
}
