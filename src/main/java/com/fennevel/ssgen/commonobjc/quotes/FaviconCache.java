/*
 * Fetches small site icons for URL hosts and caches them in memory and on disk, using a remote
 * favicon service. getFavicon answers from the in-memory map at once. An unknown host is stored
 * with the shared placeholder and its listener is recorded. A timer then runs loadPending on a new
 * thread 250 ms later. loadPending loads each pending host through loadFavicon, which tries the
 * disk file and then the network, puts the results back and tells the listeners. The map and the
 * listener set are shared with the loader thread and are guarded by synchronizing on the cache
 * instance.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FaviconCache {

  private static File cacheDir;
  /**
   * Marker value stored for hosts whose icon is still being fetched; getFavicon and loadPending
   * recognise it by identity.
   */
  private static final Drawable placeholder = new Drawable() {
    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public int getOpacity() {
      return PixelFormat.OPAQUE;
    }

    @Override
    public void draw(Canvas canvas) {
    }
  };
  /** icons for hosts, placeholder is a pending request, result is drawable instance */
  private HashMap<String, Drawable> drawables;
  private HashSet<FaviconListener> listeners;
  /**
   * Static, so mkdirs on the cache directory runs at most once per process.
   */
  private static boolean dirCreated = false;
  private Timer timer;

  /**
   * Returns the icon from the disk file when it can be read. Otherwise it downloads the icon, and
   * returns null when the request fails, the status is not 200, or the bytes match the configured
   * not-found checksum.
   */
  public Drawable loadFavicon(final String domain) {
    String favicon = faviconPath(domain);
    File file = new File(favicon);
    if (file.exists()) {
      BitmapDrawable d = null;
      try {
        final FileInputStream is = new FileInputStream(favicon);
        d = new BitmapDrawable(null, is);

        is.close();
      } catch (Exception ex) {
        Log.e("STANDARD", "failed image load", ex);
      }
      if (d != null) {
        return d;
      }
      // fall to download case if file not available
    }
    try {
      HttpGet httprequest = new HttpGet(String.format("http://www.google.com/s2/favicons?domain=%s", domain));
      HttpClient httpclient = new DefaultHttpClient();

      HttpResponse response = httpclient.execute(httprequest);
      if (response.getStatusLine().getStatusCode() == 200) {
        final InputStream ris = response.getEntity().getContent();
        byte[] iconData = IOUtils.toByteArray(ris);
        IOUtils.closeQuietly(ris);
        // The CRC32 of the whole response is compared with a checksum read from a property, so the
        // service's not-found icon is neither cached nor returned.
        Checksum checksum = new CRC32();
        checksum.update(iconData, 0, iconData.length);
        long csum = checksum.getValue();
        if (!AppProperties.getString("favicon.notFoundPlaceholder.checksum", "3074599082").equals(String.valueOf(csum))) {
          ByteArrayInputStream incachable = new ByteArrayInputStream(iconData);
          final BitmapDrawable d = new BitmapDrawable(null, incachable);
          IOUtils.closeQuietly(incachable);
          final BitmapDrawable cached = d;
          // The PNG is written on its own thread so the caller gets the drawable without waiting
          // for disk I/O.
          new Thread(new Runnable() {
            @Override
            public void run() {
              saveFavicon(domain, cached);
            }
          }).start();

          return d;
        }
      }
    } catch (Exception ex) {
      Log.e("STD", "error loading favicon", ex);
    }

    return null;
  }

  protected void saveFavicon(String domain, BitmapDrawable d) {
    if (!dirCreated) {
      File f = getCacheDir2();
      f.mkdirs();
      dirCreated = true;
    }
    String favicon = faviconPath(domain);
    try {

      FileOutputStream stream = new FileOutputStream(favicon);
      d.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
      IOUtils.closeQuietly(stream);
    } catch (Exception ex) {
      Log.e("STD", "Error saving favicon", ex);
    }
  }

  public String faviconPath(String domain) {
    String trailingPath = String.format("%s.png", domain);
    String favicon = getCacheDir2() + "/" + trailingPath;
    return favicon;
  }

  /**
   * Resolved lazily because it needs the application context; the path is images/favicons under
   * the app cache dir.
   */
  public static File getCacheDir2() {
    if (cacheDir == null) {
      File num = new File(AppContext.getInstance().getCacheDir(), "images");
      cacheDir = new File(num, "favicons");
    }
    return cacheDir;
  }

  public interface FaviconListener {
    void onFaviconLoaded();
  }

  public Drawable getFavicon(FaviconListener listener, URL url) {

    String host = url.getHost();
    if (host == null) {
      return null;
    }
    // Keeps only the last two host labels so subdomains share one icon: finance.example.com
    // becomes example.com, while example.com and localhost stay unchanged.
    int lastDot = host.lastIndexOf('.');
    if (lastDot > -1) {
      int secondLastDot = host.lastIndexOf('.', lastDot - 1);
      if (secondLastDot > -1) {
        host = host.substring(secondLastDot + 1);
      }
    }

    Object cachedValue;
    if (getDrawables() != null) {

      synchronized (this) {
        cachedValue = getDrawables().get(host);
      }
      // A pending host returns null without registering this call's listener. That listener is
      // told only if an earlier request in the batch registered it.
      if (cachedValue == placeholder) {
        return null;
      }
      if (cachedValue != null && cachedValue instanceof Drawable) {

        return (Drawable) cachedValue;
      }
    }

    synchronized (this) {
      if (drawables == null) {
        setDrawables(new HashMap<String, Drawable>(10));
      }
      // mark this host as pending
      drawables.put(host, placeholder);

      if (listeners == null) {
        setListeners(new HashSet(10));
      }
      if (!listeners.contains(listener)) {
        getListeners().add(listener);
      }
      // Only one timer is pending at a time, so requests within the 250 ms join the same batch.
      // loadPending clears the field, so the next request after it starts a new batch.
      if (timer == null) {
        Log.i("StdLog", String.format("Staring timer to load favicons"));
        //Convenience class to queue up whatever pending fetches we're able to fetch all at once
        timer = new Timer();
        timer.schedule(new TimerTask() {
          public void run() {
            startLoadingInBackground();
          }
        }, 250);

      }
    }

    return null;

  }

public void startLoadingInBackground() {
new Thread ( new Runnable(){
	public void run() {
		loadPending();
		
	}}).start();
}
  
  
  
  /**
   * Copies the listeners and the map under the lock and clears the listener set, so requests that
   * arrive during the slow loads form a new batch. Hosts whose load returns null keep the
   * placeholder, so getFavicon keeps returning null for them.
   */
  public void loadPending() {
    Set<FaviconListener> useListeners;
    Map<String, Drawable> useDrawables;
    synchronized (this) {
      Log.i("StdLog", String.format("Loading favicons"));
      if (getListeners() == null) {
        useListeners = new HashSet<FaviconListener>();
      } else {
        useListeners = new HashSet<FaviconListener>(getListeners());
      }
      // drawables is non-null here because getFavicon creates it before scheduling the timer.
      useDrawables = new HashMap<String, Drawable>(drawables);

      setListeners((HashSet<FaviconListener>) null);
      timer = null;
    }
    boolean triggerFinalNotify = false;
    int n = 0;
    for (String host : useDrawables.keySet()) {
      Object oldValue = useDrawables.get(host);
      if (oldValue == placeholder) {
        Drawable drawable = loadFavicon(host);
        //icon not cached, need to fetch from network
        if (drawable != null) {
          triggerFinalNotify = true;
          synchronized (this) {
            getDrawables().put(host, drawable);
          }
          n++;
          // Listeners hear after the 2nd, 5th, 8th and later successful loads. With four loads
          // they hear after the 2nd and then once more at the end.
          if (n % 3 == 2) {
            for (FaviconListener l : useListeners) {
              l.onFaviconLoaded();
            }
          }
        }
      }
    }
    if (triggerFinalNotify) {
      for (FaviconListener l : useListeners) {
        l.onFaviconLoaded();
      }
    }
  }

  public HashSet<FaviconListener> getListeners() {
    return listeners;
  }

  public void setListeners(HashSet listeners) {
    this.listeners = listeners;
  }

  public HashMap<String, Drawable> getDrawables() {
    return drawables;
  }

  public void setDrawables(HashMap<String, Drawable> drawables) {
    this.drawables = drawables;
  }
}
