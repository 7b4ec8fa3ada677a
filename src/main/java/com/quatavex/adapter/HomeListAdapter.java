/*
 * Binds Persone rows to card views showing the name, appointment and office, and loads each photo
 * from a shared external cache folder with Picasso. When the cached file fails to load, it either
 * shows a low-resolution copy straight from the stored image path or downloads that copy into the
 * cache with DownloadFileFromURL. That task returns the row position, so onPostExecute can rebind
 * the row and Picasso then finds the file. The splash screen sync deletes cached photos in the
 * same folder when members change.
 */
package com.quatavex.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatavex.R;
import com.quatavex.model.Persone;
import com.quatavex.util.Preference;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<HomeListAdapter.MyViewHolder> {
    /**
     * The list is held by reference, not copied, so update changes the caller's list as well.
     */
    private List<Persone> peopleList;
    Context context;
    Preference preference;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, designation, office;
        public ImageView ivPersone;
        public ProgressBar proDefault;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.txtName);
            // Despite the view ids, designation shows the appointment and office shows the office.
            designation = view.findViewById(R.id.txtMobileNo);
            office = view.findViewById(R.id.txtEmail);
            ivPersone = view.findViewById(R.id.ivPersone);
            proDefault = view.findViewById(R.id.proDefault);
        }
    }


    public HomeListAdapter(Context context, List<Persone> peopleList) {
        this.peopleList = peopleList;
        this.context = context;
        preference = new Preference(this.context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Persone persone = peopleList.get(position);
        holder.name.setText(persone.firstname + " " + persone.middlename + " " + persone.lastname);
        // The appointment is always followed by ", ".
        holder.designation.setText(persone.appointment + ", ");
        holder.office.setText(persone.office);
        // The spinner is shown on every bind and hidden by either Picasso callback.
        holder.proDefault.setVisibility(View.VISIBLE);
        try {
            final String imageName = persone.photo;
            String path = Environment.getExternalStorageDirectory().toString() + "/Android/data/com.Sampark/cache/";

            // The "file:" prefix makes Picasso read from local storage. The placeholder shows
            // while loading and stays if the file is missing.
            Picasso.with(context).load("file:" + path + imageName).placeholder(R.drawable.default_image).into(holder.ivPersone, new Callback() {
                @Override
                public void onSuccess() {
                    holder.proDefault.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    // On Android 6 and later without write-storage permission, the image is loaded
                    // from the network without caching. Otherwise it is downloaded into the cache
                    // folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Picasso.with(context).load(preference.get("imagepath") + "low/" + imageName).placeholder(R.drawable.default_image).into(holder.ivPersone);
                        } else {
                            // The position travels as a String because the task's parameters are
                            // Strings, and it is parsed back in onPostExecute.
                            new DownloadFileFromURL().execute(imageName, "" + position);
                        }
                    } else {
                        new DownloadFileFromURL().execute(imageName, "" + position);
                    }

                    // The spinner is hidden at once, before any download finishes.
                    holder.proDefault.setVisibility(View.GONE);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return peopleList.size();
    }

    /**
     * Replaces the contents of the held list and redraws every row.
     */
    public void update(List<Persone> list) {
        peopleList.clear();
        peopleList.addAll(list);
        notifyDataSetChanged();
    }

    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                String path = Environment.getExternalStorageDirectory().toString() + "/Android/data/com.Sampark/cache/";
                File cache = new File(path);
                // Creates the cache folder on first use so that the FileOutputStream below can
                // open the target.
                if (!cache.exists()) {
                    cache.mkdirs();
                }
                File target = new File(cache, f_url[0]);
                // A name that resolves outside the cache folder is not downloaded.
                if (!isInsideFolder(cache, target)) {
                    return null;
                }
                // This is the same low-resolution URL used when storage permission is missing: the
                // stored image path, then "low/", then the name.
                URL url = new URL(preference.get("imagepath") + "low/" + f_url[0]);

                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                OutputStream output = new FileOutputStream(target);

                // Copies the file in 1024-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                return null;
            }

            return f_url[1];
        }

        /**
         * Uses the same canonical-path containment rule as the splash screen's isInsideFolder.
         */
        private boolean isInsideFolder(File base, File file) {
            try {
                String basePath = base.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(String id) {
            if (id != null) {
                try {
                    // Rebinding this position reruns onBindViewHolder, and Picasso now loads the
                    // freshly written file.
                    notifyItemChanged(Integer.parseInt(id));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
