/*
 * Robolectric tests of the list and detail screens. setUp starts DirectoryServer with the shared
 * members file and verifies a member, which loads four members and saves imagepath. Each test then
 * opens PeopleListActivity and checks one of: rows and result count, search filtering, search-by
 * ordering, tapping through to DetailActivity, or row photos and the external cache. tearDown
 * stops the server so the next setUp can start a fresh one.
 */
package com.quatavex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavex.R;
import com.quatavex.TestSupport;
import com.quatavex.constant.Constant;
import com.quatavex.model.Persone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DirectoryServer;

/** The directory list, search, search-by, person detail and row photos, on members loaded by verification. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryScreensTest {

    private static final Path PHOTOS = Paths.get("stubs", "photos");
    private DirectoryServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(TestSupport.MEMBERS);
        // Waiting for the started activity means verification's request and database load have
        // finished before a test opens the list.
        TestSupport.waitForStartedActivity(TestSupport.verify("9876500001"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(PeopleListActivity activity) {
        return activity.findViewById(R.id.cardList);
    }

    /** The names on the rows shown, top to bottom. */
    private static String names(PeopleListActivity activity) {
        // Idling the main looper first lets queued filtering and layout finish, so the children
        // reflect the latest query.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list(activity);
        StringBuilder names = new StringBuilder();
        // Only rows laid out as children are read, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(text(list.getChildAt(i), R.id.txtName)).append(';');
        }
        return names.toString();
    }

    @Test
    public void listShowsEveryMemberByNameWithTheirCount() {
        PeopleListActivity activity = Robolectric.setupActivity(PeopleListActivity.class);
        // The adapter count covers every member; the checks below read the first laid-out row.
        assertEquals(4, list(activity).getAdapter().getItemCount());
        View first = list(activity).getChildAt(0);
        assertEquals("Asha K Verma", text(first, R.id.txtName));
        // On a row, txtMobileNo and txtEmail carry other text than their names say, as these
        // expected values show.
        assertEquals("Collector, ", text(first, R.id.txtMobileNo));
        assertEquals("Revenue Office", text(first, R.id.txtEmail));
        // Default order is by name. An empty middle name leaves two spaces between first and last
        // name in the row text.
        assertEquals("Asha K Verma;Kabir  Shah;Meera S Iyer;Ravi  Menon;", names(activity));
        // The count label switches between singular and plural: "1 result", but "0 results" and "4
        // results".
        assertEquals("4 results", text(activity.getWindow().getDecorView(), R.id.txtResult));
        assertEquals("Sort by Name", text(activity.getWindow().getDecorView(), R.id.txtSortBy));
    }

    private static AlertDialog searchBy(PeopleListActivity activity, int which) {
        // The sort menu item opens the search-by dialog; which is an index into its items, from 0
        // for Name to 5 for Designation.
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        return dialog;
    }

    @Test
    public void searchFiltersAsYouTypeContainingForNameAndOfficeElseStartingWith() {
        PeopleListActivity activity = Robolectric.setupActivity(PeopleListActivity.class);
        // With the default Name field the query may match anywhere in the name. Passing false
        // filters as typed, without submitting.
        activity.searchView.setQuery("men", false);
        assertEquals("Ravi  Menon;", names(activity));
        assertEquals("1 result", text(activity.getWindow().getDecorView(), R.id.txtResult));
        // A query containing an apostrophe yields zero rows rather than an error.
        activity.searchView.setQuery("O'Brien", false);
        assertEquals("0 results", text(activity.getWindow().getDecorView(), R.id.txtResult));

        // Index 4 is Office, also matched anywhere, so three members whose office contains the
        // word remain.
        searchBy(activity, 4);
        activity.searchView.setQuery("Office", false);
        assertEquals(3, list(activity).getAdapter().getItemCount());
        // Index 5 is Designation, matched only at the start, so "Coll" keeps one member.
        searchBy(activity, 5);
        activity.searchView.setQuery("Coll", false);
        assertEquals("Asha K Verma;", names(activity));
    }

    @Test
    public void searchByOrdersByTheChosenField() {
        PeopleListActivity activity = Robolectric.setupActivity(PeopleListActivity.class);
        // Index 2 is Last Name, which both reorders the rows and changes the label.
        AlertDialog dialog = searchBy(activity, 2);
        assertArrayEquals(new CharSequence[]{"Name", "First Name", "Last Name", "UPSC", "Office", "Designation"},
                shadowOf(dialog).getItems());
        assertEquals("Meera S Iyer;Ravi  Menon;Kabir  Shah;Asha K Verma;", names(activity));
        // The label for a chosen field has two spaces before the field name, unlike the default
        // "Sort by Name".
        assertEquals("Sort by  Last Name", text(activity.getWindow().getDecorView(), R.id.txtSortBy));
        // Index 3 is UPSC: the search field switches to number input and the rows are ordered by
        // that number.
        searchBy(activity, 3);
        assertEquals(InputType.TYPE_CLASS_NUMBER, activity.searchView.getInputType());
        assertEquals("Asha K Verma;Ravi  Menon;Meera S Iyer;Kabir  Shah;", names(activity));
    }

    @Test
    public void tappingARowOpensThatPersonsDetailWithThePhoto() {
        PeopleListActivity activity = Robolectric.setupActivity(PeopleListActivity.class);
        View row = list(activity).getChildAt(2);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the centre of the third row form the single tap that
        // RecyclerItemClickListener reports.
        list(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list(activity).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent detail = TestSupport.waitForStartedActivity(activity);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Meera S Iyer", ((Persone) detail.getSerializableExtra(Constant.ITEM)).fullname);

        // Launching the captured intent makes DetailActivity read the same Serializable extra the
        // list sent.
        DetailActivity shown = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        View view = shown.getWindow().getDecorView();
        assertEquals("Meera S Iyer", text(view, R.id.txtName));
        assertEquals("Designation: Conservator", text(view, R.id.txtDesignation));
        assertEquals("Mobile No: 9876500003", text(view, R.id.txtMobileNo));
        ImageView photo = shown.findViewById(R.id.ivPersone);
        // Waits until Picasso has replaced the placeholder with a bitmap 32 pixels wide, the width
        // this test expects of the served photos.
        TestSupport.waitFor(() -> width(photo) == 32);
    }

    private static int width(ImageView image) {
        // Gives -1 for any drawable that is not a BitmapDrawable, such as the placeholder or no
        // drawable at all.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static ImageView rowPhoto(PeopleListActivity activity, int row) {
        return list(activity).getChildAt(row).findViewById(R.id.ivPersone);
    }

    @Test
    public void rowPhotosShowFromTheCacheElseAreDownloadedIntoIt() throws Exception {
        // Granting write permission lets the app use the external cache folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.Sampark/cache");
        cache.mkdirs();
        byte[] cached = Files.readAllBytes(PHOTOS.resolve("2.png"));
        // Member 1's cache file holds 2.png's bytes, so row 0 showing a bitmap and the file
        // staying unchanged show it was read from the cache, not fetched.
        Files.write(new File(cache, "1.png").toPath(), cached);

        PeopleListActivity activity = Robolectric.setupActivity(PeopleListActivity.class);
        File downloaded = new File(cache, "3.png");
        // Member 3 has no cached file, so the app must download it into the cache; the test waits
        // for the file, then for the row to show it.
        TestSupport.waitFor(downloaded::exists);
        TestSupport.waitFor(() -> width(rowPhoto(activity, 2)) == 32);
        // The cached download must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(PHOTOS.resolve("3.png")), Files.readAllBytes(downloaded.toPath()));
        assertEquals(32, width(rowPhoto(activity, 0)));
        assertArrayEquals(cached, Files.readAllBytes(new File(cache, "1.png").toPath()));
    }

    @Test
    public void withoutStoragePermissionRowPhotosLoadStraightFromTheServer() {
        PeopleListActivity activity = Robolectric.setupActivity(PeopleListActivity.class);
        TestSupport.waitFor(() -> width(rowPhoto(activity, 2)) == 32);
        // Without the permission, the photo still appears but nothing is written to the cache.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/data/com.Sampark/cache/3.png").exists());
    }
}
