/*
 * Robolectric tests of verification, start-up sync and the quote screen against DirectoryServer.
 * The server serves a temporary copy of the members file, which a test may edit before the app
 * reads it. Assertions check what each flow stored through the app's own Preference and
 * DatabaseHelper.
 */
package com.quatavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.quatavex.R;
import com.quatavex.TestSupport;
import com.quatavex.helper.DatabaseHelper;
import com.quatavex.model.Persone;
import com.quatavex.util.Preference;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.DirectoryServer;

/** Verify a number, sync at start and the quote of the day, against the directory stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path members;
    private DirectoryServer server;
    private Preference preference;
    private DatabaseHelper databaseHelper;

    @Before
    public void setUp() throws Exception {
        members = folder.newFile("members.tsv").toPath();
        // Copying keeps edits inside this test; REPLACE_EXISTING is needed because newFile already
        // created an empty file.
        Files.copy(TestSupport.MEMBERS, members, StandardCopyOption.REPLACE_EXISTING);
        server = TestSupport.startServer(members);
        preference = new Preference(RuntimeEnvironment.getApplication());
        databaseHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looks up one row by pid; get(0) expects the member to exist.
     */
    private Persone member(String id) {
        return databaseHelper.getValueByConditions("pid = '" + id + "'", null).get(0);
    }

    @Test
    public void verifyingAMemberLoadsTheDirectoryAndOpensTheSplash() throws Exception {
        List<String> lines = Files.readAllLines(members);
        // Duplicates the last member with its leading id 4 changed to 0005, adding a fifth member
        // whose id keeps its zeros.
        lines.add(lines.get(lines.size() - 1).replaceFirst("^4\t", "0005\t"));
        Files.write(members, lines);
        Intent started = TestSupport.waitForStartedActivity(TestSupport.verify("9876500002"));
        assertEquals(SplachScreenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isFirst", false));
        // Five rows means the appended member was stored as well.
        assertEquals(5, databaseHelper.getValueByConditions(null, null).size());
        // In the database, fullname has a single space when the middle name is empty.
        assertEquals("Ravi Menon", member("2").fullname);
        assertEquals("02-07", member("2").birthDay);
        assertEquals("0005", member("0005").id);
        assertEquals("https://directory.example/WebServices/images/", preference.get("imagepath"));
        assertEquals(LocalDate.now().toString(), preference.get("lastDate"));
        assertEquals("9876500002", preference.get("mobileNo"));
        // lastId holds the highest id as a number: the id 0005 gives "5".
        assertEquals("5", preference.get("lastId"));
        assertTrue(preference.getBoolean("isVerifiedViaVersion"));
    }

    @Test
    public void verificationRefusesShortNumbersUnknownNumbersAndNoConnection() {
        // A nine-digit number gets an error on the field itself.
        MobileVerificationActivity activity = TestSupport.verify("987650000");
        assertEquals("Invalid Mobile Number", ((EditText) activity.findViewById(R.id.etNumber)).getError().toString());

        TestSupport.verify("9000000000");
        // The answer for an unknown number comes back asynchronously as a toast, so the test waits
        // for one.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Number you enter is not found in contacts..!", ShadowToast.getTextOfLatestToast());
        assertFalse(preference.getBoolean("isVerifiedViaVersion"));

        TestSupport.goOffline();
        TestSupport.verify("9876500002");
        // Offline, the toast appears at once and no members are stored.
        assertEquals("Please check your internet connection before verification..!", ShadowToast.getTextOfLatestToast());
        assertTrue(databaseHelper.getValueByConditions(null, null).isEmpty());
    }

    @Test
    public void syncAtStartAddsNewMembersRewritesChangedOnesThenOpensTheQuote() throws Exception {
        TestSupport.waitForStartedActivity(TestSupport.verify("9876500002"));
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.Sampark/cache");
        cache.mkdirs();
        File changedPhoto = new File(cache, "3.png");
        File otherPhoto = new File(cache, "1.png");
        // Empty cache files for members 3 and 1 show which photo the sync removes.
        changedPhoto.createNewFile();
        otherPhoto.createNewFile();
        String today = LocalDate.now().toString();
        List<String> lines = Files.readAllLines(members);
        // Member 3 gets a new office and today's date in its last column. A fifth member is
        // appended with today's date in that same column.
        lines.replaceAll(line -> line.startsWith("3\t")
                ? line.replace("Forest Office", "Wildlife Office").replace("2024-02-01", today) : line);
        lines.add(String.join("\t", "5", "Nila", "", "Rao", "20150001", "IAS", "1988-05-20", "Revenue Office",
                "Assistant Collector", "0712-2550055", "9876500005", "nila.rao@directory.example", "2048-05-31",
                "5.png", today));
        Files.write(members, lines);

        // With a lastDate saved during verification, the splash runs the sync and then opens
        // QuoteActivity.
        SplachScreenActivity splash = Robolectric.setupActivity(SplachScreenActivity.class);
        assertEquals(QuoteActivity.class.getName(),
                TestSupport.waitForStartedActivity(splash).getComponent().getClassName());
        assertEquals("5", preference.get("lastId"));
        assertEquals("Nila Rao", member("5").fullname);
        assertEquals("Wildlife Office", member("3").office);
        // Only the changed member's cached photo is removed; the other one is kept.
        assertFalse(changedPhoto.exists());
        assertTrue(otherPhoto.exists());
    }

    @Test
    public void startWithoutConnectionClosesWhenNeverSyncedElseContinueOpensHome() {
        TestSupport.goOffline();
        // With no connection and no lastDate saved, the splash finishes itself.
        assertTrue(Robolectric.setupActivity(SplachScreenActivity.class).isFinishing());

        // Any saved lastDate keeps the offline splash open, and its continue button leads to
        // HomeActivity.
        preference.set("lastDate", "2024-01-10");
        SplachScreenActivity splash = Robolectric.setupActivity(SplachScreenActivity.class);
        assertFalse(splash.isFinishing());
        splash.findViewById(R.id.btnContinue).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quoteOfTheDayShowsTodaysQuoteAndContinueOpensHome() throws Exception {
        List<String> quotes = Files.readAllLines(Paths.get("stubs", "quotes.txt"));
        // The expected quote is today's epoch day modulo the number of lines. For example, with 10
        // lines, epoch day 20000 picks index 0.
        String today = quotes.get((int) (LocalDate.now().toEpochDay() % quotes.size()));
        QuoteActivity activity = Robolectric.setupActivity(QuoteActivity.class);
        TextView quote = activity.findViewById(R.id.txtWelcome);
        // The quote arrives asynchronously, so the test waits for non-empty text.
        TestSupport.waitFor(() -> quote.getText().length() > 0);
        // The quote is wrapped in left and right curly double quotes, each followed or preceded by
        // one space.
        assertEquals("\u201C " + today + " \u201D", quote.getText().toString());
        activity.findViewById(R.id.btnContinue).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
