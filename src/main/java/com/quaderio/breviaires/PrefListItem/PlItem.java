/*
 * Describes one selectable row of a list preference: a name, a description and a PLITYPE, plus
 * hooks that fill a row's icon view and a larger image view. The base class hides the icon and
 * shows a transparent image. Each nested subclass overrides these hooks for its own source: files
 * fetched from Firebase Storage and cached in the app's files directory, image files already
 * stored there, or a fixed resource icon for the row that adds an image. Each decode of a file
 * catches OutOfMemoryError and either ignores it or answers with a fallback drawable or a short
 * toast.
 */
package com.quaderio.breviaires.PrefListItem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.quaderio.breviaires.R;

import java.io.File;

public class PlItem {

    /**
     * Both text fields start empty and the constructors take non-null strings. The name is also
     * part of the cached file names of storage items.
     */
    public String name = "";
    public String description = "";

    /**
     * value gives each type a number and key gives it a string; only ADD_LOCAL has a non-empty
     * key.
     */
    public enum PLITYPE {
        AUCUN(0,""),
        FIREBASE_STORAGE(1,""),
        LOCAL(2,""),
        ADD_LOCAL(3,"localItems");

        private final int value;
        private final String key;
        PLITYPE(int value, String key)
        {
            this.value = value;
            this.key = key;
        }
        public int getValue()
        {
            return value;
        }
        public String getKey()
        {
            return key;
        }
    }

    /**
     * Items made with the no-argument or two-string constructors keep AUCUN.
     */
    public PLITYPE type = PLITYPE.AUCUN;

    public PlItem(){};

    public PlItem(PLITYPE itemType, @NonNull String n, @NonNull String desc) {
        type = itemType;
        name = n;
        description = desc;
    }

    public PlItem(@NonNull String n, @NonNull String desc)
    {
        name = n;
        description = desc;
    }


    /**
     * Default for items without an icon: the icon view is removed from the layout.
     */
    public void manageIcon(Context context, ImageView icon){
        icon.setVisibility(View.GONE);
    }

    /**
     * The default image is the transparent colour, set as the background of a plain View or as the
     * content of an ImageView.
     */
    public void manageImage(Context context, View image){
        image.setBackgroundResource(R.color.trans);
    }
    public void manageImage(Context context, ImageView image){
        image.setImageResource(R.color.trans);
    }

    /**
     * No icon by default; PlItemAddImage also returns null.
     */
    public Drawable getIcon(Context context)
    {
        return null;
    }

    /**
     * Item whose icon and image live in Firebase Storage at iconPath and imagePath and are cached
     * under getFilesDir() as hibicon_<name>_<indice> and hibimage_<name>_<indice>; for name rose
     * and indice 3, the icon file is hibicon_rose_3.
     */
    static public class PlItemFireStorage extends PlItem {

        /**
         * Part of each cached file name. manageIcon parses it with Integer.valueOf when the icon
         * is missing, so there it must be a decimal integer string or a NumberFormatException is
         * thrown.
         */
        private String indice = "";
        private String iconPath = "";
        private String imagePath = "";
        /**
         * Allows one retry of an image download. It is shared by both manageImage overloads and
         * never set back to true, so each item gets at most one automatic retry in its lifetime.
         */
        boolean retry = true;

        public PlItemFireStorage(@NonNull String n, @NonNull String desc,@NonNull String id, @NonNull String icon, @NonNull String image){

            super(PLITYPE.FIREBASE_STORAGE,n,desc);

            imagePath= image;
            iconPath = icon;
            indice = id;

        }

        @Override
        public Drawable getIcon(Context context){
            // Reads only the cached file and never downloads, so it sees the icon only after
            // manageIcon has fetched it; OutOfMemoryError gives image_off.
            File hibIconLocalFile = new File(context.getFilesDir(), "hibicon_"+name+"_"+indice);
            Drawable icon=null;
            try {
                icon = Drawable.createFromPath(hibIconLocalFile.getPath());
            } catch (OutOfMemoryError e) {
                icon = context.getResources().getDrawable(R.drawable.image_off);
            }

            return icon;
        }

        @Override
        public void manageIcon(final Context context, final ImageView icon){
            icon.setVisibility(View.VISIBLE);
            StorageReference imRef = FirebaseStorage.getInstance().getReference().child(iconPath);
            final File lfile = new File(context.getFilesDir(), "hibicon_"+name+"_"+indice);
            // An existing cached file is shown without contacting storage, so a new remote icon is
            // fetched only when indice, and with it the file name, changes.
            if(!lfile.exists())
            {
                // The download runs asynchronously; its listeners set the view later, or set
                // image_off if it fails.
                imRef.getFile(lfile)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                try {
                                    File hibIconLocalFile = new File(context.getFilesDir(), "hibicon_" + name + "_" + indice);
                                    icon.setImageURI(Uri.fromFile(hibIconLocalFile));
                                } catch (OutOfMemoryError e) {

                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        icon.setImageResource(R.drawable.image_off);
                        Log.d("JB_FIRE_DOWN", "Echec téléchargement icon :"+e.getMessage());
                    }
                });
                // Delete the icon of the previous indice if it exists
                int indice_n_1 = Integer.valueOf(indice).intValue() -1 ;
                // Runs right after the download starts, without waiting for it. With indice 3 it
                // removes hibicon_<name>_2 only, so files two or more indices back stay.
                File lfileOld = new File(context.getFilesDir(), "hibicon_"+name+"_"+indice_n_1);
                if(lfileOld.exists()) lfileOld.delete();
            }
            else
            {
                try {
                    icon.setImageURI(Uri.fromFile(lfile));
                } catch (OutOfMemoryError e) {

                }
            }
        }

        @Override
        public void manageImage(final Context context, final ImageView image){
            StorageReference imRef = FirebaseStorage.getInstance().getReference().child(imagePath);
            final File lfile = new File(context.getFilesDir(), "hibimage_"+name+"_"+indice);
            // Same cache check as manageIcon, but a failed image download gets no image_off, and
            // no older image file is deleted.
            if(!lfile.exists())
            {

                imRef.getFile(lfile)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                try {
                                    File hibImageLocalFile = new File(context.getFilesDir(), "hibimage_" + name + "_" + indice);
                                    image.setImageURI(Uri.fromFile(hibImageLocalFile));
                                } catch (OutOfMemoryError e) {

                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("JB_FIRE_DOWN", "Echec téléchargement image :"+e.getMessage());
                        // The retry calls this method again, which checks the file once more and
                        // starts a new download.
                        if(retry)
                        {
                            retry = false;
                            manageImage(context,image);
                        }
                    }
                });
            }
            else
            {
                try {
                    image.setImageURI(Uri.fromFile(lfile));
                } catch (OutOfMemoryError e) {

                }
            }
        }

        @Override
        public void manageImage(final Context context, final View image){
            StorageReference imRef = FirebaseStorage.getInstance().getReference().child(imagePath);
            final File lfile = new File(context.getFilesDir(), "hibimage_"+name+"_"+indice);
            if(!lfile.exists())
            {
                imRef.getFile(lfile)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                try {
                                    File hibImageLocalFile = new File(context.getFilesDir(), "hibimage_" + name + "_" + indice);
                                    // On a plain View the image becomes the background;
                                    // OutOfMemoryError shows a toast instead.
                                    image.setBackground(Drawable.createFromPath(hibImageLocalFile.getPath()));
                                } catch (OutOfMemoryError e) {
                                    Toast.makeText(context, "Echec Chargement image", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("JB_FIRE_DOWN", "Echec téléchargement image :"+e.getMessage());
                        if(retry)
                        {
                            retry = false;
                            manageImage(context,image);
                        }
                    }
                });
            }
            else
            {
                try {
                    image.setBackground(Drawable.createFromPath(lfile.getPath()));
                } catch (OutOfMemoryError e) {
                    Toast.makeText(context, "Echec Chargement image", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Item backed by a file already in getFilesDir() named imageName. The same file serves as both
     * icon and image, and nothing is downloaded.
     */
    static public class PlItemLocal extends PlItem {

        public String imageName;

        public PlItemLocal(@NonNull String n, @NonNull String desc,@NonNull String image) {
            super(PLITYPE.LOCAL,n,desc);
            imageName= image;
        }

        @Override
        public Drawable getIcon(Context context){
            File hibIconLocalFile = new File(context.getFilesDir(), imageName);
            Drawable icon;
            try {
                // Only OutOfMemoryError swaps in image_off.
                icon = Drawable.createFromPath(hibIconLocalFile.getPath());
            } catch (OutOfMemoryError e) {
                icon = context.getResources().getDrawable(R.drawable.image_off);
            }

            return icon;
        }

        @Override
        public void manageIcon(Context context, ImageView icon){
            File hibImageLocalFile = new File(context.getFilesDir(),imageName);
            icon.setVisibility(View.VISIBLE);
            try {
                icon.setImageURI(Uri.fromFile(hibImageLocalFile));
            } catch (OutOfMemoryError e) {

            }
        }

        @Override
        public void manageImage(Context context, View image){
            File hibImageLocalFile = new File(context.getFilesDir(),imageName);
            try {
                image.setBackground(Drawable.createFromPath(hibImageLocalFile.getPath()));
            } catch (OutOfMemoryError e) {
                Toast.makeText(context, "Echec Chargement image", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void manageImage(Context context, ImageView image){
            File hibImageLocalFile = new File(context.getFilesDir(),imageName);
            try {
                image.setImageURI(Uri.fromFile(hibImageLocalFile));
            } catch (OutOfMemoryError e) {
                Toast.makeText(context, "Echec Chargement image", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Row for adding a local image. Its icon is a fixed drawable resource, and its image is the
     * base transparent one.
     */
    static public class PlItemAddImage extends PlItem {

        /**
         * Drawable resource id shown by manageIcon.
         */
        private int icon_id;

        public PlItemAddImage(@NonNull String n, @NonNull String desc, int id) {
            super(PLITYPE.ADD_LOCAL,n,desc);
            icon_id= id;
        }

        @Override
        public void manageIcon(Context context, ImageView icon){
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(icon_id);
        }

        @Override
        public Drawable getIcon(Context context)
        {
            return null;
        }


    }


}
