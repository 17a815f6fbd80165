/*
 * Static helpers that hand SMS and e-mail composing to other apps through intents, check whether
 * the device can send SMS, and export the device contacts as a JSON string. sendSms and sendEmail
 * each log and return early on a null activity or when their capability check fails.
 * getJSONContacts walks the contacts cursor and runs separate queries for each contact's phone
 * numbers and e-mail addresses, building one JSON object per contact.
 */
package com.ralvanex.acountry;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Phonebook
{
    /**
     * Opens the default SMS app on an "sms:" URI for number, with body prefilled under the
     * "sms_body" extra; nothing is sent until the user confirms there.
     */
    public static void sendSms(Activity activity, String name, String number, String body)
    {
        Logger.info("[PHONEBOOK] send sms start");
        
        if (activity == null)
        {
            Logger.info("[PHONEBOOK] send sms error activity is null");
            return;
        }
        
        if (!Phonebook.canSendSms(activity))
        {
            Logger.error("[PHONEBOOK] unable to init send sms activity, sms sending is unavailabe for this device.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
        intent.putExtra("sms_body", body);
        activity.startActivity(intent);
    }
    
    /**
     * canSendEmail returns true for every activity, so only a null activity stops this method
     * before startActivity.
     */
    public static void sendEmail(Activity activity, String name, String to, String body, String subject, android.net.Uri attachment)
    {
        Logger.info("[PHONEBOOK] send email start");
        
        if (activity == null)
        {
            Logger.info("[PHONEBOOK] send email error activity is null");
            return;
        }
        
        if (!Phonebook.canSendEmail(activity))
        {
            Logger.error("[PHONEBOOK] unable to init send email activity, email sending is unavailabe for this device.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The message/rfc822 type targets apps that handle e-mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        
        if(attachment != null) {
            // The read grant lets the receiving mail app open the attachment URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        
        try {
            Logger.info("[PHONEBOOK] send email startAcitivity");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Logger.info("[PHONEBOOK] Send email: There are no email clients installed");
        }
    }
    
    /**
     * Returns {"contacts":[...]}, where each entry has "name", "has_phones", optional "phones",
     * "has_emails" and optional "emails", e.g.
     * {"contacts":[{"name":"A","has_phones":true,"phones":["123"],"has_emails":false}]}. Returns
     * "" if the contacts query throws, for example without the READ_CONTACTS permission.
     */
    public static String getJSONContacts(ACountryBase activity)
    {
        Logger.info("[ACTIVITY] call getContacts.");

        ContentResolver cr = null;
        Cursor cur = null;

        try {
            cr = activity.getContentResolver();
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        } catch (Exception ex) {
            Logger.error("[ACTIVITY] getContacts error, try to set READ_CONTACTS permisson in android manifest: " + ex.getMessage());
            return "";
        }

        // This flag turns false only when a JSON put fails, which ends the loop early; the result
        // then holds the contacts gathered so far.
        boolean allContactsAdded = true;
        JSONObject object = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            object.put("contacts", arr);
        } catch (JSONException ex) {
            allContactsAdded = false;
        }
        
        while (allContactsAdded && (cur.moveToNext())) {
            String id = null;
            String name = null;

            try {
                id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                
            } catch (Exception e) {
                Logger.error("[ACTIVITY] getContacts error: " + e.getMessage());
                allContactsAdded = true;
                continue;
            }
            
            // Rows without an id or a display name are skipped entirely.
            if ((name == null) || (id == null) || (name.length() == 0) || (id.length() == 0)) {
                allContactsAdded = true;
                continue;
            }
            
            JSONObject person = new JSONObject();
            // The person is added to the array before being filled; the array holds the same
            // object, so the later puts still appear in the output.
            arr.put(person);
            try {
                person.put("name", name);
            } catch (JSONException ex) {
            }

            String count = "0";

            try {
                count = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            } catch (Exception e) {
                Logger.error("[ACTIVITY] getContacts error: " + e.getMessage());
            }
      
            // HAS_PHONE_NUMBER is normally "0" or "1". For "1", !parseBoolean gives true but
            // parseInt gives 1, so the test fails and the contact gets phones. For "0", both parts
            // are true and has_phones is false. A value of "true" also leads to the phones branch.
            if (!Boolean.parseBoolean(count) && (Integer.parseInt(count) != 1)) {
                try {
                    person.put("has_phones", false);
                } catch (JSONException ex) {
                }
            } else {
                try {
                    person.put("has_phones", true);
                } catch (JSONException ex) {
                }

                // Phones are fetched by a second query filtered on CONTACT_ID equal to this
                // contact's id.
                Cursor pCur = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                JSONArray array = new JSONArray();
                
                try {
                    person.put("phones", array);
                } catch (JSONException ex) {
                }
                
                while (pCur.moveToNext()) {
                    String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    array.put(phone);
                }
                    
                pCur.close();
            }

            Cursor emailCur = null;
            try {
                emailCur = activity.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id,
                null,
                null);
            } catch (Exception e) {
                Logger.error("[ACTIVITY] getContacts error: " + e.getMessage());

                try {
                    person.put("has_emails", false);
                } catch (JSONException ex) {
                    allContactsAdded = false;
                }

                // When the e-mail query throws, the contact keeps has_emails false and the loop
                // moves on to the next contact.
                continue;
            }
            
            // The row count decides has_emails before any e-mail row is read.
            if (emailCur.getCount() > 0) {
                try {
                    person.put("has_emails", true);
                } catch (JSONException ex) {
                }
                
                JSONArray array = new JSONArray();
                
                try {
                    person.put("emails", array);
                } catch (JSONException ex) {
                }
                
                while (emailCur.moveToNext()) {
                    String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    array.put(email);
                }
            } else {
                try {
                    person.put("has_emails", false);
                } catch (JSONException ex) {
                    allContactsAdded = false;
                }
            }
            
            // Each per-contact cursor is closed before the next contact; the main cursor is closed
            // after the loop.
            emailCur.close();
        }
        
        cur.close();
        
        String result = object.toString();
        
        Logger.info("[ACTIVITY] getContacts contacts: " + arr.length());

        return result;
    }
    
    /**
     * Reports e-mail as available for every activity; sendEmail instead catches
     * ActivityNotFoundException when no mail app exists.
     */
    public static boolean canSendEmail(Activity activity)
    {
        return true;
    }
    
    // Does this device have SMS support?    
    public static boolean canSendSms(Activity activity)
    {
        // Returns true only for GSM or CDMA phone types. A null activity, a missing telephony
        // service, no phone radio or a SIP phone all give false.
        if (activity == null)
        {
            Logger.info("[PHONEBOOK] canSendSms error activity is null");
            return false;
        }

        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return false;
        int type = telephonyManager.getPhoneType(); 
        return type == TelephonyManager.PHONE_TYPE_GSM || type == TelephonyManager.PHONE_TYPE_CDMA;
    }        
}
