/*
 * Displays one Persone's details. onCreate reads the Serializable extra under Constant.ITEM and
 * fills the title and ten labelled text views from its fields. It then has Picasso load the photo
 * into ivPersone, showing default_image until the download finishes. The activity relies on that
 * extra being present in the starting intent.
 */
package com.quatavex.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavex.R;
import com.quatavex.constant.Constant;
import com.quatavex.model.Persone;
import com.quatavex.util.Preference;
import com.squareup.picasso.Picasso;

/**
 * Shows the Persone that the directory or the birthday list hands over as extra Constant.ITEM.
 */
public class DetailActivity extends AppCompatActivity {

    Preference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        preference = new Preference(this);
        Persone persone = (Persone) getIntent().getSerializableExtra(Constant.ITEM);
        setTitle(persone.fullname);
        setText(R.id.txtName, persone.fullname);
        setText(R.id.txtRank, "Rank: " + persone.rank);
        setText(R.id.txtUpsc, "UPSC: " + persone.upsc);
        setText(R.id.txtDesignation, "Designation: " + persone.appointment);
        setText(R.id.txtOffice, "Office: " + persone.office);
        setText(R.id.txtOfficeNo, "Office No: " + persone.officeno);
        setText(R.id.txtMobileNo, "Mobile No: " + persone.mobileno);
        setText(R.id.txtEmail, "Email: " + persone.emailid);
        setText(R.id.txtBirthDate, "Birth Date: " + persone.birthdate);
        setText(R.id.txtRetiring, "Retiring: " + persone.retiring);
        // The photo address joins three parts: the stored "imagepath" setting (saved during
        // verification), Constant.HIGH and persone.photo. Picasso fetches it off the main thread.
        Picasso.with(this).load(preference.get("imagepath") + Constant.HIGH + persone.photo)
                .placeholder(R.drawable.default_image).into((ImageView) findViewById(R.id.ivPersone));
    }

    /**
     * Looks up a view by id and sets its text; the cast means every id passed here must name a
     * TextView in activity_detail.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
