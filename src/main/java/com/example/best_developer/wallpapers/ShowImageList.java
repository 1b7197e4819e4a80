/*
 * Loads the image URLs of one category from Firebase and shows them as a grid of thumbnails.
 * Tapping one opens ShowImageClick with the category, the tapped index and the whole list.
 * onCreate checks the network before reading the database, and while offline it retries through a
 * dialog. The list filled by ReadDatabase is shared by the grid adapter and every click, so its
 * order fixes both the grid positions and the score keys used on the next screen.
 */
package com.example.best_developer.wallpapers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class ShowImageList extends AppCompatActivity{
    ImageView imageView;
    GridView gv;
    ProgressBar progressBar;
    /**
     * The same list object backs the adapter and is passed on to the next screen.
     */
    ArrayList<String> urlImgLink = new ArrayList<String>();
    DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    AdRequest adRequest;
    InterstitialAd intAd;
    String type;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        progressBar = findViewById(R.id.pgb_menulist);
        // The category becomes a child key under Database, both for this read and for the score
        // path on the next screen.
        type= getIntent().getStringExtra("CetegoriesIndex");
        CheckNetwork();
        adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.adViewList);
        intAd = new InterstitialAd(this);
        intAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.loadAd(adRequest);
        intAd.loadAd(adRequest);
    }
    private void CheckNetwork(){
        if(isNetworkConnected()) {
            ReadDatabase();
        }else {
            // Offline, Try again reruns the whole check, so the dialog reappears until a network
            // is active; cancelling it leaves the progress bar spinning over an empty screen.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage("Please connect internet.");
            builder1.setCancelable(true);
            builder1.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CheckNetwork();
                }});
            builder1.create().show();
        }
    }
    public void ReadDatabase(){
        mRootRef = FirebaseDatabase.getInstance().getReference().child("Database").child(type);
        mRootRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each value is cast to String, so every child under the category must hold a URL
                // string.
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    urlImgLink.add((String) postSnapshot.getValue());
                }
                // The grid and its click handler are set up only after the data arrives, so no tap
                // can happen before the list is complete.
                progressBar.setVisibility(View.GONE);
                gv = findViewById(R.id.item_gv);
                gv.setAdapter(new ImageListAdapter(ShowImageList.this, urlImgLink));
                gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,int positon, long id) {
                        if(isNetworkConnected()){
                            if (intAd.isLoaded()) { intAd.show(); }
                            Intent i = new Intent(ShowImageList.this, ShowImageClick.class);
                            Bundle extras = new Bundle();
                            extras.putString("Type",type);
                            // The grid position is the list index, which ShowImageClick turns into
                            // the score key position+1.
                            extras.putInt("Position",positon);
                            extras.putStringArrayList("Data",urlImgLink);
                            i.putExtras(extras);
                            startActivity(i);
                        }else{Toast.makeText(ShowImageList.this, "Can't load picture. Please connect internet.", Toast.LENGTH_LONG).show();}}
                });
            }
            @Override
            public void onCancelled(DatabaseError databaseError){
            }});
    }


    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Draws each grid cell by loading the URL at that position into the cell's view.
     */
    public class ImageListAdapter extends ArrayAdapter {

        private Context context;
        private ArrayList<String> imageUrls;
        private LayoutInflater inflater;

        public ImageListAdapter(Context context,
                                ArrayList<String> imageUrls) {
            super(context, R.layout.imgview, imageUrls);
            this.context = context;
            this.imageUrls = imageUrls;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses a scrolled-off cell when given one; the layout's root must be an ImageView
            // because of the cast below.
            if (convertView == null) {
                view = inflater.inflate(R.layout.imgview, parent, false);
            } else {
                view = convertView;
            }
            // Glide replaces any earlier request on a reused view, so a recycled cell shows its
            // new URL; dontAnimate turns off the crossfade.
            Glide.with(context)
                    .load(imageUrls.get(position))
                    .placeholder(R.drawable.ic_empty)
                    .error(R.drawable.ic_error)
                    .dontAnimate()
                    .into((ImageView) view);

            return view;
        }

    }
}
