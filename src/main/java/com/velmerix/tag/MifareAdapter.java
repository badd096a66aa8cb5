/*
 * Wraps the tag carried by an NFC intent in its MIFARE Ultralight technology object, which is
 * found by reflection, and offers presence probing, closing and calling methods by name. The
 * constructor loads the class, calls its static get with the intent's EXTRA_TAG extra and keeps
 * the result. Any failure leaves tagTechnology null, and then close and check return false while
 * execute only logs.
 */
package com.velmerix.tag;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MifareAdapter {
    protected static final String TAG = "MifareAdapter";
    /**
     * Set only when an intent is given; execute looks methods up on this class, and it is reached
     * only once tagTechnology is non-null.
     */
    protected Class<?> tagTechnologyClass;
    /**
     * Stays null when there is no intent, when reflection fails, or when get returns null for a
     * tag without Ultralight support.
     */
    protected TagTechnology tagTechnology = null;
    protected Intent savedIntent = null;
    public MifareAdapter(Intent intent) {
        savedIntent = intent;
        if (savedIntent != null) {
            try {
                tagTechnologyClass = Class.forName("android.nfc.tech.MifareUltralight");
                Method getMethod = tagTechnologyClass.getMethod("get", android.nfc.Tag.class);
                android.nfc.Tag tag = savedIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // get is static, so the receiver passed to invoke is null.
                tagTechnology = (TagTechnology) getMethod.invoke(null, tag);
                Logger.e(TAG, "tech get", tagTechnology, tag );
            } catch (Exception ex) {
                // Reached for any exception, including a missing class, a failed call or a failed
                // cast, so the adapter is left in its unusable state.
                tagTechnology = null;
                Logger.e(TAG, "tech fail", Logger.toString(ex)  );
            }
        }
    }
    /**
     * Returns true only when close did not throw; without a technology object it logs and returns
     * false.
     */
    public boolean close() {
        if (savedIntent != null && tagTechnology != null) {
            try {
                tagTechnology.close();
                return true;
            } catch (Exception e) {
                Logger.e(TAG, "connect ex fail");
                return false;
            }
        }
        Logger.e(TAG,"connect fail");
        return false;
    }
    /**
     * Probes whether the tag is still in the field by connecting and closing at once; a tag that
     * has left makes connect throw, so the result is false.
     */
    public boolean check() {
        if (savedIntent != null && tagTechnology != null) {
            try {
                tagTechnology.connect();
                tagTechnology.close();
                return true;
            } catch (Exception e) {
                Logger.e(TAG, "connect ex fail");
                return false;
            }
        }
        Logger.e(TAG,"connect fail");
        return false;
    }
    /**
     * Invokes a no-argument public method by name on the tag technology and only logs the result;
     * reflection failures are logged, while an IOException thrown inside the call arrives wrapped
     * in InvocationTargetException. Without a tag technology it only logs.
     */
    public void execute(String methodName) throws IOException {
        if (tagTechnology == null) {
            Logger.e(TAG, "execute fail");
            return;
        }
        try {
            // getMethod with no parameter types matches only a public zero-argument method,
            // including those inherited from TagTechnology.
            Method methodExecute = tagTechnologyClass.getMethod(methodName);
            Object response = methodExecute.invoke(tagTechnology );
            Logger.e(TAG, "response execute::", response);
        } catch (NoSuchMethodException ex) {
            Logger.e(TAG, "error on execute", Logger.toString(ex));
        } catch (IllegalArgumentException ex) {
            Logger.e(TAG, "error on execute", Logger.toString(ex));
        } catch (IllegalAccessException ex) {
            Logger.e(TAG, "error on execute", Logger.toString(ex));
        } catch (InvocationTargetException ex) {
            Logger.e(TAG, "error on execute", Logger.toString(ex));
        } catch (SecurityException ex) {
            Logger.e(TAG,"error on execute", Logger.toString(ex));
        }
    }
}
