/*
 * Shows one wallpaper from a list of image URLs handed in by the caller. The user can page through
 * that list with wraparound, set the shown image as the device wallpaper, and read or bump a
 * per-image counter kept in Firebase. Every page change sets path from position and then calls
 * LoadImg, which calls ReadScore before starting the Glide load. The score field is shared between
 * ReadScore's callback and the score button: it is null while a read is pending, which blocks
 * increments until the current image's value arrives.
 */
package com.example.best_developer.wallpapers;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class ShowImageClick extends AppCompatActivity {
    ImageView imageView;
    Bitmap bitmap;
    ProgressBar progressBar;
    /**
     * Starts at 0, but onCreate calls LoadImg and so ReadScore, which sets it to null before any
     * click can reach the score button.
     */
    Integer score = 0;
    /**
     * Index into urlImg of the shown image; the stored score key is this plus one, so index 0 is
     * kept under "1".
     */
    Integer position;
    String path, type;
    ArrayList<String> urlImg = new ArrayList<String>();
    /**
     * Reassigned to the current image's score node by ReadScore and the score button before each
     * use; the initial root reference is never read here.
     */
    DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    AdRequest adRequest;
    InterstitialAd intAd;
    TextView tv_score;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image_click);
        imageView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progressBar2);
        tv_score = findViewById(R.id.tv_score);
        FloatingActionButton fab_rate = findViewById(R.id.fab_rate);
        FloatingActionButton fab_set = findViewById(R.id.fab_set);
        FloatingActionButton fab_score = findViewById(R.id.fab_score);
        Button bt_next= findViewById(R.id.bt_next);
        Button bt_back= findViewById(R.id.bt_back);
        Bundle extras = getIntent().getExtras();
        // The caller must supply Position, Type and Data, and Position must index into Data,
        // because path is taken from it right away.
        position=extras.getInt("Position");
        type=extras.getString("Type");
        urlImg=extras.getStringArrayList("Data");
        path=urlImg.get(position);
        LoadImg();
        // One request object serves the banner and every interstitial load and reload.
        adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.adViewList);
        intAd = new InterstitialAd(this);
        intAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.loadAd(adRequest);
        intAd.loadAd(adRequest);
        fab_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilt from the current position so the write goes to the node of the image on
                // screen now.
                mRootRef = FirebaseDatabase.getInstance().getReference().child("Database").child("Score").child(type).child(String.valueOf(position+1));
                // The increment writes score + 1, so this button never stores more than
                // 999,999,999.
                // A null score is not read yet for the shown image, so there is nothing to add to.
                if(score!=null && score<=999999998) {
                    mRootRef.setValue(score + 1);
                    // Reading back shows the new count and sets score to null until the answer
                    // arrives, so a second tap before then does nothing.
                    ReadScore();
                }
            }});
        fab_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=best_developer.wallpaperm"));
                startActivity(intent);
            }});


        fab_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNetworkConnected()) {
                    // The interstitial shows only if an earlier load finished; the wallpaper task
                    // starts either way, and the ad is reloaded so one may be ready for the next
                    // tap.
                    if (intAd.isLoaded()) {intAd.show(); }
                    new SetImageBackground().execute();
                    intAd.loadAd(adRequest);
                }else{ Toast.makeText(ShowImageClick.this, "Can't set wallpapers. Please connect internet.", Toast.LENGTH_LONG).show(); }
            }});


        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                position=position+1;
                // Wraps to the first image: with 5 URLs, index 4 becomes 5, which resets to 0.
                if(position==urlImg.size()){position=0; }
                path=urlImg.get(position);
                LoadImg();
            }});

        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                position=position-1;
                // Wraps to the last image: with 5 URLs, index 0 becomes -1, which becomes 4.
                if(position<0){  position=urlImg.size()-1; }
                path=urlImg.get(position);
                LoadImg();
            }});
    }
    public void ReadScore(){
        // The score held so far belongs to the image shown before, until this read comes in.
        score = null;
        // Captured so the callback can compare the index this read was made for with the one shown
        // when the answer arrives.
        final Integer readPosition = position;
        // Scores are stored per category under 1-based image numbers
        mRootRef = FirebaseDatabase.getInstance().getReference().child("Database").child("Score").child(type).child(String.valueOf(position+1));
        mRootRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A read for an image that has been paged away from is dropped.
                if (!readPosition.equals(position)) return;
                score = dataSnapshot.getValue(Integer.class);
                // A missing node is created with 0, so the next increment writes 1.
                if ( score == null ) {
                    mRootRef = FirebaseDatabase.getInstance().getReference().child("Database").child("Score").child(type).child(String.valueOf(position+1));
                    mRootRef.setValue(0);
                    score=0;
                    tv_score.setText("0"); }
                else {
                    // Groups digits with the default locale's separator in threes, e.g. 1234567
                    // shows as 1,234,567.
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    tv_score.setText(formatter.format(score)); }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }});
    }
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as connected whenever some network is active, without checking that it reaches
        // the internet.
        return cm.getActiveNetworkInfo() != null;
    }

    private void LoadImg(){
        // Called before the image request so score is cleared before the new picture can appear.
        ReadScore();
        progressBar.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.drawable.ic_error)
                .listener(new RequestListener<String, GlideDrawable>(){
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide go on to show the error drawable; both
                        // callbacks only hide the progress bar.
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false; }})
                .into(imageView);
    }
    /**
     * Runs the blocking download and wallpaper write off the main thread and reports back on it.
     * It reads path when doInBackground runs, so paging during the task changes which image is
     * set.
     */
    private class SetImageBackground extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            // A failed download must not hand on the image of an earlier set.
            bitmap = null;
            try {
                // get() blocks until Glide finishes, which is why this runs in doInBackground; a
                // failed load surfaces as ExecutionException and leaves bitmap null.
                bitmap = Glide.with(ShowImageClick.this).load(path).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(-1,-1).get();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final int height = metrics.heightPixels;
                final int width = metrics.widthPixels;
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(ShowImageClick.this);
                // One offset step per direction plus a screen-sized desired size ask for a single
                // non-scrolling wallpaper, matching the bitmap scaled to width by height below.
                wallpaperManager.setWallpaperOffsetSteps(1, 1);
                wallpaperManager.suggestDesiredDimensions(width, height);
                // Scaling to the exact screen size ignores aspect ratio: a 1000x1000 image on a
                // 1080x1920 screen is stretched taller.
                try { wallpaperManager.setBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
                } catch (IOException e) { e.printStackTrace(); bitmap = null; }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) { e.printStackTrace(); }
            // onPostExecute treats any non-null result as success; a failed download or setBitmap
            // leaves null.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // Both branches hide the progress bar; only the toast differs.
            if(image != null){
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(ShowImageClick.this, "Set as wallpapers completed.", Toast.LENGTH_LONG).show();
            }else{
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(ShowImageClick.this, "Image Does Not exist or Network Error", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
