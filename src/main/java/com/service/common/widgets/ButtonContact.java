/*
 * An ImageButton that links itself to one device contact and shows that contact's thumbnail, or a
 * grey person icon when none is set. A click with no contact opens the system contact picker. A
 * click with a contact offers a dialog to pick again, clear, or refresh. The picker's answer comes
 * back through onActivityResult and is kept in pickedUri; once READ_CONTACTS passes, the contact
 * and thumbnail Uris are stored and loadContactDetails reads the contact's data rows into two
 * ContactData objects. These go to the ContactEditListener, and the edited copy is written back as
 * one batch when WRITE_CONTACTS is held. Static helpers turn photos into circular bitmaps and bind
 * QuickContactBadge views, and saveState/restoreState carry the Uris through a Bundle; the
 * activity and listener are set only by attach.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppResources;
import com.service.common.AppUtils;
import com.service.common.DateUtils;

import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings({"ConstantConditions", "unused"})
public class ButtonContact extends ImageButton {
    // When non-null, pickContact starts the picker from this fragment rather than from activity;
    // it is also handed to the permission check.
    private Fragment fragment;
    // Uri of the linked contact. Null means no contact, and the click handler then goes straight
    // to the picker instead of showing the three-item dialog.
    private Uri contactUri;
    // Last value given to setThumbnail; kept so saveState can write it under "thumbnailUri".
    private Uri thumbnailUri;
    // Uri returned by the picker. It is held here rather than applied at once, so the contact can
    // still be applied by applyPickedContact after the permission check, and it is saved under
    // "dataResult".
    private Uri pickedUri;
    // Receives the loaded and edited ContactData from loadContactDetails, just before the edited
    // copy is saved.
    private ContactEditListener listener = null;
    private Activity activity;
    // Context from the constructor, used for every resolver query, string lookup, dialog and error
    // report in the instance methods.
    private Context context;

    // Two-argument constructor as used by layout inflation; the click handler is installed here,
    // so the button responds to clicks as soon as it exists.
    public ButtonContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Assign event handler
        setupClickListener();
    }

    // Draws an opaque circle on a transparent bitmap of the source's size, then draws the source
    // over it with SRC_IN so only pixels inside the circle remain. The circle is centred with
    // radius width/2 using integer division, so a 100x60 source gets centre (50,30) and radius 50,
    // and its top and bottom edges are cut by the bitmap bounds. Returns null for null input or
    // when memory runs out.
    private static Bitmap toCircleBitmap(Context context, Bitmap sourceBitmap) {
        if (sourceBitmap == null) {
            return null;
        }

        try {
            Bitmap outputBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, sourceBitmap.getWidth(),
                    sourceBitmap.getHeight());

            paint.setAntiAlias(true);
            // Clears every pixel to alpha 0, so everything outside the circle stays transparent
            // after the masked draw.
            canvas.drawARGB(0, 0, 0, 0);
            // Only the alpha of this colour matters: with SRC_IN the result takes the source's
            // colour, scaled by the alpha already drawn at each pixel.
            paint.setColor(0xff424242);
            canvas.drawCircle(sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2,
                    sourceBitmap.getWidth() / 2, paint);
            // SRC_IN keeps source pixels only where the circle was drawn, which is what turns the
            // square image into a round one.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(sourceBitmap, rect, rect, paint);
            return outputBitmap;
        } catch (OutOfMemoryError error) {
            ErrorReporter.showError(context, AppResources.StringIds.com_OutOfMemory);
            return null;
        }
    }

    // A null or empty string returns null before any resolver access. A photo that fails to load
    // gives a null bitmap, which toCircleBitmap passes straight through as null.
    public static Bitmap loadCircleBitmap(Context context, String contactUri) {
        if (StringUtils.isNullOrEmpty(contactUri)) {
            return null;
        }
        Bitmap bitmap = loadBitmap(context, Uri.parse(contactUri));
        return toCircleBitmap(context, bitmap);
    }

    @SuppressWarnings("ThrowFromFinallyBlock")
    public static Uri queryThumbnailUri(Context context, Uri contactUri) {
        Log.d("** contactUri ** ", String.valueOf(contactUri));
        Uri result = null;
        if (contactUri != null) {
            String[] projection = {ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
                // All three checks are needed before reading: a null cursor, no rows, or a null
                // column would each fail or give a meaningless parse.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    result = Uri.parse(cursor.getString(0));
                }
            } catch (IllegalArgumentException ignored) {
            } catch (Exception exception) {
                // Reported but not rethrown, so callers such as setContactUri still go on with a
                // null thumbnail.
                ErrorReporter.report(exception, context);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    // A null contact Uri hides the badge with GONE, so it takes no layout space. Otherwise the
    // badge is shown and bound in large mode, with the thumbnail set by Uri rather than cropped
    // into a circle.
    public static void setContactBadge(Context context, QuickContactBadge badge,
                                       String contactUri, String thumbnailUri) {
        if (contactUri == null) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setVisibility(View.VISIBLE);
        loadContactBadge(context, badge, contactUri, thumbnailUri, ContactsContract.QuickContact.MODE_LARGE, false);
    }

    // The badge's tag holds the contact Uri string it was last bound to. A repeat call with the
    // same Uri returns before touching mode, contact or image, so rebinding the same badge, as a
    // recycled list row might, does no extra loading.
    private static void loadContactBadge(Context context, QuickContactBadge badge, String contactUri,
                                         String thumbnailUri, int mode, boolean bitmap) {
        // The tag is cast to String, so any non-null tag on this badge must be a String or the
        // cast throws ClassCastException.
        if ((badge.getTag() != null) && StringUtils.areEqual((String)badge.getTag(), contactUri)) {
            Log.d("TAG", "LoadContactQuickContact: ");
            return;
        }
        badge.setTag(contactUri);
        badge.setMode(mode);
        badge.assignContactUri(AppUtils.parseUriOrNull(contactUri));

        // An empty or null thumbnail shows the placeholder icon. Otherwise the bitmap flag chooses
        // between a circle-cropped bitmap (tryBindBadge passes true) and a plain setImageURI
        // (setContactBadge passes false).
        if (StringUtils.isNullOrEmpty(thumbnailUri)) {
            badge.setImageResource(AppResources.DrawableIds.com_ic_person_grey_24dp);
        } else {
            if (bitmap) {
                badge.setImageBitmap(loadCircleBitmapFromUri(context, Uri.parse(thumbnailUri)));
            } else {
                badge.setImageURI(AppUtils.parseUriOrNull(thumbnailUri));
            }
        }
    }

    // Every path that changes the linked contact passes through here, so the Uri field, the shown
    // image and the square layout are updated together.
    private void setContactAndThumbnail(Uri contactUri, Uri thumbnailUri) {
        this.contactUri = contactUri;
        setThumbnail(thumbnailUri);
    }

    // Turns each non-null field into one ContentProviderOperation and applies the whole list in
    // one applyBatch call. Name parts update the existing StructuredName row found by contact id
    // and mimetype; phones, email, postal address and birthday are inserted as new Data rows under
    // rawContactId. Null fields add nothing, and an empty list skips the batch. Failures are
    // reported, not thrown.
    private void saveContactChanges(ContactData contactData) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        if (contactData.firstName != null) {
            // The selection matches both CONTACT_ID and the StructuredName mimetype, so only the
            // name row is changed; a given and family name give two separate updates on that same
            // row.
            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            op.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{contactData.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactData.firstName);
            ops.add(op.build());
        }
        if (contactData.middleName != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            op.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{contactData.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contactData.middleName);
            ops.add(op.build());
        }
        if (contactData.lastName != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            op.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{contactData.contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contactData.lastName);
            ops.add(op.build());
        }

        // Inserted Data rows belong to a raw contact, so these use rawContactId rather than
        // contactId. Each insert adds a new row and does not look for an existing one of the same
        // type.
        if (contactData.homePhone != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId));
            op.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            op.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME));
            op.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactData.homePhone);
            ops.add(op.build());
        }

        if (contactData.mobilePhone != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId));
            op.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            op.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
            op.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactData.mobilePhone);
            ops.add(op.build());
        }
        if (contactData.workPhone != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId));
            op.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            op.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK));
            op.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactData.workPhone);
            ops.add(op.build());
        }
        if (contactData.email != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId));
            op.withValue(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            // Phone.TYPE and Email.TYPE name the same shared data column, so this sets the email
            // row's type to home.
            op.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME));
            op.withValue(ContactsContract.CommonDataKinds.Email.DATA, contactData.email);
            ops.add(op.build());
        }

        // A single postal row is written when either street or city is present, and each of the
        // two columns is set only when its value is non-null.
        if (contactData.street != null || contactData.city != null) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId));
            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME));
            if (contactData.street != null) {
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contactData.street);
            }
            if (contactData.city != null) {
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contactData.city);
            }
            ops.add(op.build());
        }

        // Skipped when the birthday is null or isUnset reports it as unset; otherwise START_DATE
        // gets the value's toIsoString form.
        if (contactData.birthday != null && !contactData.birthday.isUnset()) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            op.withValue(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, String.valueOf(contactData.rawContactId));
            op.withValue(ContactsContract.CommonDataKinds.Event.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            op.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                    String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY));
            op.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, contactData.birthday.toIsoString());
            ops.add(op.build());
        }

        if (!ops.isEmpty()) {
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception exception) {
                ErrorReporter.report(exception, context);
            }
        }
    }

    // Removes the field's text from the end of firstName and trims the rest, then copies the
    // result into the edited copy. For example, firstName "Ann Lee" with "Lee" in the field: 7
    // minus 3 leaves "Ann ", which trims to "Ann". It does nothing when the field is empty,
    // firstName is null, or the suffix does not match.
    private static void mergeEditedName(ContactData contactData, ContactData contactDataEdited,
                                        EditText labelLastName) {
        if ((labelLastName.getText().length() > 0) && contactData.firstName != null
                && contactData.firstName.endsWith(labelLastName.getText().toString())) {
            contactData.firstName = contactData.firstName.substring(0, contactData.firstName.length()
                    - labelLastName.getText().length()).trim();
            contactDataEdited.firstName = contactData.firstName;
        }
    }

    // Loaded values win: each non-null loaded name is written into its EditText. Where the loaded
    // contact has no value, non-empty text already typed in the field is copied into
    // contactDataEdited, so saveContactChanges only writes names the contact lacked, plus any
    // firstName trimmed by mergeEditedName.
    public static void bindContactFields(ContactData contactData, ContactData contactDataEdited,
                                         EditText labelName, EditText labelLastName) {
        mergeEditedName(contactData, contactDataEdited, labelLastName);

        if (contactData.firstName != null) {
            labelName.setText(contactData.firstName);
        } else {
            if (!StringUtils.isEmpty(labelName)) {
                contactDataEdited.firstName = labelName.getText().toString();
            }
        }
        if (contactData.lastName != null) {
            labelLastName.setText(contactData.lastName);
        } else {
            if (!StringUtils.isEmpty(labelLastName)) {
                contactDataEdited.lastName = labelLastName.getText().toString();
            }
        }
    }

    // Three-field variant: labelNamePrefix shows firstName, labelName shows middleName and
    // labelLastName shows lastName. The merge runs twice, stripping the last-name text and then
    // the labelName text from the end of firstName. For example, "Ann Marie Lee" with "Lee" and
    // "Marie" becomes "Ann Marie", then "Ann".
    public static void bindContactNameFields(ContactData contact, ContactData contactDataEdited,
                                             EditText labelNamePrefix, EditText labelName, EditText labelLastName) {
        mergeEditedName(contact, contactDataEdited, labelLastName);
        mergeEditedName(contact, contactDataEdited, labelName);

        if (contact.firstName != null) {
            labelNamePrefix.setText(contact.firstName);
        } else {
            if (!StringUtils.isEmpty(labelNamePrefix)) {
                contactDataEdited.firstName = labelNamePrefix.getText().toString();
            }
        }
        if (contact.middleName != null) {
            labelName.setText(contact.middleName);
        } else {
            if (!StringUtils.isEmpty(labelName)) {
                contactDataEdited.middleName = labelName.getText().toString();
            }
        }
        if (contact.lastName != null) {
            labelLastName.setText(contact.lastName);
        } else {
            if (!StringUtils.isEmpty(labelLastName)) {
                contactDataEdited.lastName = labelLastName.getText().toString();
            }
        }
    }

    @SuppressWarnings("ThrowFromFinallyBlock")
    private void loadContactDetails(String id) {
        // Six placeholders filled in order by selectionArgs: the contact id, four mimetypes for
        // the IN list, then the event mimetype with the birthday event type.
        String selection = ContactsContract.Data.CONTACT_ID + "=? "
                + " AND (" + ContactsContract.Data.MIMETYPE + " IN (?, ?, ?, ?) "
                + " Or (" + ContactsContract.Data.MIMETYPE + " =? " + " And "
                + ContactsContract.CommonDataKinds.Event.TYPE + "= ?))";
        String[] selectionArgs = {id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};
        // Each data kind's named columns are aliases of the shared generic data columns, so the
        // indexes looked up below for given name, email or birthday resolve to columns projected
        // here under phone or postal names.
        String[] projection = {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.Event.START_DATE};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                ContactData contactData = new ContactData();
                ContactData contactDataEdited = new ContactData();
                contactData.contactId = id;
                contactDataEdited.contactId = id;
                contactData.contactUri = this.contactUri;
                contactDataEdited.contactUri = this.contactUri;

                // The thumbnail column belongs to the contact, so the first row gives it.
                // setThumbnail also updates the shown image before the value is copied into both
                // objects.
                setThumbnail(AppUtils.parseUriOrNull(
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))));
                contactData.thumbnailUri = this.thumbnailUri;
                contactDataEdited.thumbnailUri = this.thumbnailUri;

                int columnId = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                // Raw contact id of the first row; saveContactChanges attaches every inserted row
                // to this raw contact.
                contactData.rawContactId = cursor.getString(columnId);
                contactDataEdited.rawContactId = cursor.getString(columnId);

                int columnMimeType = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int columnType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int columnPhoneNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int columnEmail = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                int columnMiddleName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                int columnName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int columnLastName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int columnStreet = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                int columnCity = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                int columnPoBox = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
                int columnPostcode = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                int columnCalendar = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
                do {
                    String type = cursor.getString(columnMimeType);
                    switch (type) {
                        // Street and PO box are joined with a space and trimmed, as are city and
                        // postcode. For example, a null street with PO box "12" builds " 12",
                        // which trims to "12"; "Springfield" and "12345" give "Springfield 12345".
                        case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE: {
                            StringBuilder streetSB = new StringBuilder();
                            if (!cursor.isNull(columnStreet)) {
                                streetSB.append(cursor.getString(columnStreet));
                            }
                            if (!cursor.isNull(columnPoBox)) {
                                streetSB.append(" ");
                                streetSB.append(cursor.getString(columnPoBox));
                            }
                            contactData.street = streetSB.toString().trim();

                            StringBuilder cityPostcodeSB = new StringBuilder();
                            if (!cursor.isNull(columnCity)) {
                                cityPostcodeSB.append(cursor.getString(columnCity));
                            }

                            if (!cursor.isNull(columnPostcode)) {
                                cityPostcodeSB.append(" ");
                                cityPostcodeSB.append(cursor.getString(columnPostcode));
                            }
                            contactData.city = cityPostcodeSB.toString().trim();
                            break;
                        }
                        case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                            if (!cursor.isNull(columnCalendar)) {
                                contactData.birthday = new DateUtils.CalendarDate(cursor.getString(columnCalendar), context);
                            }
                            break;
                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                            if (!cursor.isNull(columnEmail)) {
                                contactData.email = cursor.getString(columnEmail);
                            }
                            break;
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                            // Only home, work and mobile numbers are kept; any other phone type is
                            // ignored.
                            switch (cursor.getInt(columnType)) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    contactData.homePhone = cursor.getString(columnPhoneNumber);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    contactData.workPhone = cursor.getString(columnPhoneNumber);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    contactData.mobilePhone = cursor.getString(columnPhoneNumber);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                            if (!cursor.isNull(columnName)) {
                                contactData.firstName = cursor.getString(columnName);
                            }
                            if (!cursor.isNull(columnMiddleName)) {
                                contactData.middleName = cursor.getString(columnMiddleName);
                            }
                            if (!cursor.isNull(columnLastName)) {
                                contactData.lastName = cursor.getString(columnLastName);
                            }
                            break;
                    }
                } while (cursor.moveToNext());
                this.listener.onContactEdited(contactData, contactDataEdited);
                // The write-back happens only while WRITE_CONTACTS is granted; without it the
                // listener still receives the loaded data.
                if (AppUtils.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
                    saveContactChanges(contactDataEdited);
                }
            }
        } catch (Exception exception) {
            ErrorReporter.report(exception, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Callers go on to read contacts only when this returns true. The request code is passed
    // through with the host activity and fragment.
    private boolean checkReadContactsPermission(int requestCode) {
        return AppUtils.checkPermissionSupport(this.activity, this.fragment, requestCode, Manifest.permission.READ_CONTACTS);
    }

    // Binds a badge in medium mode with a circle-cropped photo. The view must be a
    // QuickContactBadge or the cast throws. A SecurityException raised while binding gives false,
    // while other exceptions propagate.
    public static boolean tryBindBadge(Context context,
                                       View badge, String contactUri, String thumbnailUri) {
        try {
            loadContactBadge(context, (QuickContactBadge)badge, contactUri,
                    thumbnailUri, ContactsContract.QuickContact.MODE_MEDIUM, true);
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    // Unlike loadCircleBitmap there is no empty check here: the Uri goes straight to the resolver,
    // and an IOException still ends in null.
    public static Bitmap loadCircleBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = loadBitmap(context, uri);
        return toCircleBitmap(context, bitmap);
    }

    // Only IOException is turned into null; any other exception from the media store call reaches
    // the caller.
    private static Bitmap loadBitmap(Context context, Uri uri) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            bitmap = null;
        }
        return bitmap;
    }

    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no linked contact the picker opens at once; otherwise a dialog offers
                // choose, disconnect and refresh.
                if (contactUri == null) {
                    pickContact();
                } else {
                    CharSequence[] items = new CharSequence[3];
                    items[0] = context.getString(AppResources.StringIds.com_contactConnect);
                    items[1] = context.getString(AppResources.StringIds.com_contactDisconect);
                    items[2] = context.getString(AppResources.StringIds.com_contactRefresh);
                    DialogInterface.OnClickListener onSelectListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cases follow the item order built above: index 0 picks again, 1
                            // clears, and anything else, in practice 2, refreshes through
                            // resolveContactUri. Reordering the items requires reordering these
                            // cases.
                            switch (which) {
                                case 0:
                                    pickContact();
                                    break;
                                case 1:
                                    clearContact();
                                    break;
                                default:
                                    resolveContactUri();
                                    break;
                            }
                        }
                    };
                    new AlertDialog.Builder(context)
                            .setTitle(AppResources.StringIds.com_contact)
                            .setItems(items, onSelectListener)
                            .show();
                }
            }
        });
    }

    // Starts the system picker over all contacts with request code 78. The host's result handler
    // must pass the result to onActivityResult here. Any exception while starting the picker is
    // reported rather than thrown.
    private void pickContact() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            if (fragment != null) {
                this.fragment.startActivityForResult(intent, 78);
            } else {
                this.activity.startActivityForResult(intent, 78);
            }
        } catch (Exception exception) {
            ErrorReporter.report(exception, context);
        }
    }

    // Clears both Uris; setThumbnail then shows the placeholder icon.
    private void clearContact() {
        setContactAndThumbnail((Uri) null, null);
    }

    // Looks up the thumbnail first, so the stored contact and its image change together; a failed
    // lookup leaves the placeholder.
    private void setContactUri(Uri contactUri) {
        setContactAndThumbnail(contactUri, queryThumbnailUri(context, contactUri));
    }

    // After updating the image, width is set to the current layout height so the button stays
    // square; with a height of 48 the width becomes 48. This needs layout params, so the view must
    // already be in a layout.
    private void setThumbnail(Uri thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
        if (thumbnailUri == null) {
            setImageResource(AppResources.DrawableIds.com_ic_person_grey_24dp);
        } else {
            setImageURI(thumbnailUri);
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = layoutParams.height;
        setLayoutParams(layoutParams);
    }

    public void resetContact() {
        setContactUris(null, null);
    }

    // Only RESULT_OK is handled. The picked Uri is stored before the permission check, so when the
    // check returns false it is still kept for a later applyPickedContact call and for saveState.
    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            pickedUri = data.getData();
            if (checkReadContactsPermission(78)) {
                applyPickedContact();
            }
        }
    }

    // The only place the activity and listener are set; the picker and loadContactDetails rely on
    // both.
    public void attach(Activity activity, ContactEditListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    // Null Uris are written as null strings, while "dataResult" is written only when a picked Uri
    // is pending; restoreState reads the same three keys.
    public void saveState(Bundle outState) {
        outState.putString("IdContact", getContactUri());
        outState.putString("thumbnailUri", getThumbnailUri());
        if (this.pickedUri != null) {
            outState.putString("dataResult", this.pickedUri.toString());
        }
    }

    public void setContactUris(String contactUri, String thumbnailUri) {
        setContactAndThumbnail(AppUtils.parseUriOrNull(contactUri), AppUtils.parseUriOrNull(thumbnailUri));
    }

    @SuppressWarnings("ThrowFromFinallyBlock")
    public void resolveContactUri() {
        if (checkReadContactsPermission(780)) {
            String contactId = contactUri.getLastPathSegment();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contactUri, new String[]{"_id"}, null, null, null);
                if (cursor.moveToFirst()) {
                    contactId = cursor.getString(0);
                    // Replace the trailing segment of the stored URI with the current contact id
                    String uriText = contactUri.toString();
                    // Drops everything from the last "/" on and appends "/" plus the id. For
                    // example, ".../contacts/12" with an id of "345" loses "/12" and becomes
                    // ".../contacts/345". The cut does not depend on the length of the new id.
                    uriText = uriText.substring(0, uriText.lastIndexOf('/')).concat("/").concat(contactId);
                    contactUri = android.net.Uri.parse(uriText);
                }
            } catch (Exception exception) {
                ErrorReporter.report(exception, context);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Runs after the cursor is closed and even when the query failed, falling back to the
            // id from the stored Uri's last path segment.
            loadContactDetails(contactId);
        }
    }

    // Restores both Uris through setContactUris, which also redraws the thumbnail. A missing or
    // empty "dataResult" leaves pickedUri unchanged; applying it is left to a later
    // applyPickedContact call.
    public void restoreState(Bundle savedInstanceState) {
        setContactUris(savedInstanceState.getString("IdContact"),
                savedInstanceState.getString("thumbnailUri"));
        String pickedUriString = savedInstanceState.getString("dataResult");
        if (!StringUtils.isNullOrEmpty(pickedUriString)) {
            pickedUri = android.net.Uri.parse(pickedUriString);
        }
    }

    // The picked Uri becomes the linked contact, and its last path segment is used as the contact
    // id, so ".../contacts/42" loads id "42". pickedUri must be set before this call.
    public void applyPickedContact() {
        setContactUri(pickedUri);
        loadContactDetails(contactUri.getLastPathSegment());
    }

    // Returns null when no contact is linked, otherwise the Uri's string form, which is what
    // saveState stores.
    public String getContactUri() {
        if (contactUri == null) {
            return null;
        } else {
            return contactUri.toString();
        }
    }

    public String getThumbnailUri() {
        if (this.thumbnailUri == null) {
            return null;
        } else {
            return this.thumbnailUri.toString();
        }
    }

    // Called from loadContactDetails with the loaded values and the copy that will be saved,
    // before any write-back.
    public interface ContactEditListener {
        void onContactEdited(ContactData contact, ContactData contactEdited);
    }

    // Plain holder for one contact. A null field means no value: loadContactDetails leaves absent
    // kinds null, and saveContactChanges writes only non-null fields.
    public static class ContactData {
        /**
         * contactId selects rows in queries and name updates, while rawContactId is the owner of
         * rows that saveContactChanges inserts.
         */
        public String contactId;
        public String rawContactId;
        public Uri contactUri;
        public Uri thumbnailUri;
        public String firstName;
        public String middleName;
        public String lastName;
        public String mobilePhone;
        public String homePhone;
        public String workPhone;
        public String email;
        public String street;
        public String city;
        /**
         * Built from the birthday event's start date; saveContactChanges skips it when it reports
         * itself unset.
         */
        public DateUtils.CalendarDate birthday;
    }
}
