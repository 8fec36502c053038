package de.brilaro.android.core.app2.intent;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Locale;

import de.brilaro.android.core.app2.service.ServiceIntentManager;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.geo.Address;
import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Lets the user pick a postal address from the contacts.
 */
public final class IntentContact {
    private IntentContact() {
    }

    /**
     * @param locale used for the country name when the contact gives only a country code
     * @return the picked address, or an error if the permission is denied or nothing was picked
     */
    public static Task<Address> pickContact(ServicePermissions<?> permissions, ServiceIntentManager intents, Locale locale) {
        return permissions.request(ServicePermissions.Feature.ReadContacts).whenDoneWithTask(Exec.inMain(), granted -> {
            if (granted.hasErr()) {
                return Task.create(Result.err(new Err<>(ServicePermissions.Feature.ReadContacts, "no permission to read contacts")));
            }
            Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
            return intents.startActivityForResult(pick).whenDone(Exec.inBackground(), r -> {
                if (r.hasErr()) {
                    return Result.err(r.getErr());
                }
                ServiceIntentManager.ActivityResult ar = r.get();
                if (!ar.isOk() || ar.getData() == null || ar.getData().getData() == null) {
                    return Result.err(new Err<>(pick, "no contact picked"));
                }
                Address a = readAddress(intents, ar.getData().getData(), locale);
                if (a == null) {
                    return Result.err(new Err<>(pick, "the contact has no postal address"));
                }
                return Result.ok(a);
            });
        });
    }

    private static Address readAddress(ServiceIntentManager intents, Uri uri, Locale locale) {
        String[] cols = {
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
        };
        Address a = null;
        long contactId = -1;
        try (Cursor c = intents.getActivity().getContentResolver().query(uri, cols, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                a = new Address();
                contactId = c.getLong(0);
                a.setStreet(c.getString(1));
                a.setPostalCode(c.getString(2));
                a.setCity(c.getString(3));
                String country = c.getString(4);
                if (country != null && country.length() == 2) {
                    a.setCountryISO(country.toUpperCase(Locale.ROOT));
                    a.setCountry(new Locale("", country).getDisplayCountry(locale));
                } else {
                    a.setCountry(country);
                }
            }
        }
        if (a == null || contactId < 0) {
            return a;
        }
        String[] nameCols = {
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
        };
        try (Cursor c = intents.getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, nameCols,
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            if (c != null && c.moveToFirst()) {
                a.setFirstname(c.getString(0));
                a.setLastname(c.getString(1));
            }
        }
        try (Cursor c = intents.getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null)) {
            if (c != null && c.moveToFirst()) {
                a.setCompany(c.getString(0));
            }
        }
        return a;
    }
}
