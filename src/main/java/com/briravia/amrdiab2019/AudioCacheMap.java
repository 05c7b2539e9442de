/*
 * Holds CacheItem entries in a map keyed by uri string. Reads of an unknown uri return a fresh
 * default item without adding it, while setters go through entry and create it. setStatus reports
 * real changes to a single listener. writeTo and readFrom define one binary layout, used both by
 * the cache file (through AudioCacheLoader and AudioCacheSaver) and by the Parcelable form, so the
 * two stay in step.
 */
package com.briravia.amrdiab2019;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache itself: one CacheItem per uri. A setter on a uri it lacks adds the entry. It is
 * written as one format both into parcels and into the cache file.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * This is one shared instance, so setters on it add entries that every holder of this field
     * sees.
     */
    public static final AudioCacheMap empty = new AudioCacheMap();

    /**
     * Insertion order is kept, so writeTo lists entries in the order their uris were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    /**
     * Get-or-create: every setter and readFrom go through here, so writing to an unknown uri adds
     * it with CacheItem's defaults.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback item is not stored, so changes made to it are lost and contains stays
        // false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // Needs AudioApplication.onCreate to have run, since the context is read from its static
        // field.
        return new File(AudioApplication.context.getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public void setPriority(String uri, int priority) {
        entry(uri).priority = priority;
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        CacheItem item = entry(uri);
        // Only a real change notifies. Setting QUEUED twice calls the listener once, and
        // setStatus(uri, NONE) on a new uri adds the entry without a call.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setItemStatus(String uri, int priority, CacheStatus status) {
        setPriority(uri, priority);
        setStatus(uri, status);
    }

    @Override
    public void setAvailable(String uri, boolean available) {
        entry(uri).available = available;
    }

    @Override
    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public boolean hasFile(String uri) {
        CacheItem item = getItem(uri);
        // path must stay non-null, because both length() here and writeUTF in writeTo fail on
        // null.
        return item.available && item.path.length() > 0;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        return Uri.parse(uri).getLastPathSegment();
    }

    @Override
    public String generatePath(String uri) {
        // A uri with no path segment gives a null name, and File then throws NullPointerException.
        return new File(getCacheDirPath(), getFileName(uri)).getPath();
    }

    void writeTo(DataOutputStream out) throws IOException {
        // Layout: an entry count, then for each entry the uri, the status constant's name,
        // priority, path and available flag. writeUTF throws UTFDataFormatException on strings
        // over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.priority);
            out.writeUTF(item.path);
            out.writeBoolean(item.available);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map, and a uri seen twice keeps its later fields.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.entry(in.readUTF());
            item.status = CacheStatus.valueOf(in.readUTF());
            item.priority = in.readInt();
            item.path = in.readUTF();
            item.available = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The whole map goes in as one byte array, which createFromParcel reads back through
        // readFrom.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
