/*
 * Gates pro features behind a premium flag stored in AppProperties, shows an upsell when a
 * non-premium user reaches one, and runs billing work through a BillingHelper one task at a time.
 * setup must run first: it builds the billing client and starts its asynchronous setup, which on
 * first success queues a purchase refresh, and it subscribes to the subscribe and panel events.
 * Purchase flows and inventory queries go through enqueue, and each task's billing callback calls
 * onTaskDone to start the next queued task. Successful results set the premium flag, which
 * isPremium and requirePro read back. dispose unsubscribes both listeners and hands the billing
 * client to flushPending.
 */
package com.fennevel.purchases;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevel.R;
import com.fennevel.MainActivity;
import com.fennevel.ProSalesDialogFragment2;
import com.fennevel.billing.BillingHelper;
import com.fennevel.billing.BillingResult;
import com.fennevel.billing.Inventory;
import com.fennevel.billing.Purchase;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.util.Analytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProUpgradeManager implements PurchaseHandler {

  /**
   * The default SKU.
   */
  private static final String defaultSku = AppProperties.getString("subscription.sku", "sspro01");

  /** A list of one-off tasks to run against the billing service. */
  private List<Runnable> taskQueue = new ArrayList<Runnable>();

  /** If true, teardown billing on queue empty. */
  private boolean pendingFlush;

  /**
   * Access to the billing (subscription) service.
   */
  private BillingHelper billingClient;
  
  /**
   * The set of well-known, valid pro SKUs.
   */
  private HashSet<String> validSkus;

  /**
   * Set once billing setup has first succeeded, so purchases are refreshed only once.
   */
  private static boolean billingReady = false;
  
  /**
   * Listener for BeginGooglePlaySubscribe.
   */
  private Listener subscribeListener;

  /**
   * Listener for ShowProIapPanel.
   */
  private Listener panelListener;

  @Override
  public boolean isPremium() {
    // Reads the stored flag, which stays false until a purchase or an inventory refresh sets it,
    // so a fresh install starts non-premium.
    return AppProperties.getBoolean("premium.account", false);
  }

  @Override
  public boolean requirePro(String featureName) {
    boolean result;
    // A non-premium caller gets the upsell as a side effect along with the false return, so the
    // caller only needs to skip the feature on false.
    if (this.isPremium()) {
      result = true;
    } else {
      showSubscribeDialog(featureName);
      result = false;
    }
    return result;
  }

  /**
   * Display a pro upsell dialog.
   */
  protected void showSubscribeDialog(String trigger) {
    // The subscribe.defaultDialogTitle property can override the title, and the trigger is passed
    // on to label where the upsell came from.
    String dialogTitle = AppProperties.getString("subscribe.defaultDialogTitle",
            "Unlock StockSpy Pro!");
    showUpsellDialog(dialogTitle, trigger);
  }

  protected void showUpsellDialog(String dialogTitle, String trigger) {
    boolean error = AppProperties.getBoolean("proWebDialogFailed", false);
    // The text-dialog setting defaults to the web-failure flag. With useTextProDialog unset and
    // proWebDialogFailed true, noWeb is true and the native dialog is shown instead of the sales
    // fragment.
    boolean noWeb = AppProperties.getBoolean("useTextProDialog", error);
    this.showUpsell(dialogTitle, noWeb, trigger);
  }

  private void showUpsell(final String title, final boolean noWeb_final,
      final String trigger) {

    // Stores the trigger as proSource before any dialog appears, so the source is recorded even if
    // no dialog is shown.
    AppProperties.storeProperty("proSource", trigger);
    
    // The worker thread only passes the choice to the UI thread, where dialogs and fragment
    // transactions have to be created; the caller returns without waiting.
    new Thread(new Runnable() {

      @Override
      public void run() {
        final boolean useNativeDialog_final = noWeb_final;
        AppContext.getActivity().runOnUiThread(new Runnable() {

          public void run() {
            if (useNativeDialog_final) {
              showNativeDialog(title);
            } else {
              showProSalesFragment(trigger);
            }
          }
        });
      }
    }).start();

    // Runs on the calling thread straight away, so the Display event is recorded even if the
    // dialog is later skipped.
    Analytics.trackEventWithLabel("Subscription IAP", "Display", trigger);
  }

  /**
   * Display the Pro sales dialog fragment.
   */
  protected void showProSalesFragment(String trigger) {
    // Assumes the current activity is a MainActivity; any other activity makes this cast throw.
    MainActivity main = (MainActivity) AppContext.getActivity();
    FragmentTransaction ft = main.getSupportFragmentManager()
            .beginTransaction();
    ProSalesDialogFragment2 dlg = new ProSalesDialogFragment2();
    dlg.setSource(trigger);
    ft.add(dlg, "ProSalesDialogFragment");
    // Committing after the activity has saved its state would throw, so in that case the
    // transaction is never committed and no dialog appears.
    boolean stateSaved = main.getSupportFragmentManager().isStateSaved();
    if (!stateSaved) {
      ft.commit();
    }
  }

  /**
   * Display a simple native pro upsell dialog.
   */
  private void showNativeDialog(final String dialogTitle) {

    Activity activity = AppContext.getActivity();
    final Dialog dialog = new Dialog(activity);

    dialog.setTitle(dialogTitle);
    // Window features must be requested before content is added, so this call has to stay ahead of
    // setContentView.
    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
    dialog.setContentView(R.layout.sub_upsell_dialog);

    // Set the Upsell Icon
    dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_lock);

    // Set the Upsell Message
    String messageText = AppProperties.getString("subscribe.messageText",
            "Instant StockSpy Pro access; NOW ONLY 99¢/month!\n\nAccess technical overlays, "
                    + "UNLIMITED news feeds/trades/symbol groups/links "
                    + "and AUTOMATIC multi-device cloud sync/backup.");

    ((TextView) dialog.findViewById(R.id.subscribe_message_area)).setText(messageText);

    Button upgradeButton = (Button) dialog.findViewById(R.id.subscribe_button);
    Button declineButton = (Button) dialog.findViewById(R.id.subscribe_decline_button);

    upgradeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The purchase goes through enqueue, so it may start only after tasks already waiting; the
        // dialog is dismissed right away either way.
        launchPurchaseFlow();
        dialog.dismiss();
      }
    });

    declineButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  @Override
  public void setup() {
    // Create the helper, passing it our context and the public key to verify
    // signatures with
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    billingClient = new BillingHelper(AppContext.getActivity(),
            base64EncodedPublicKey);

    // Start setup. This is asynchronous and the specified listener
    // will be called once setup completes.
    billingClient.startSetup(new BillingHelper.SetupFinishedListener() {
      @Override
      public void onSetupFinished(BillingResult result) {
        // On failure only a debug log is written and no refresh is queued; billingClient stays
        // set, and the event subscriptions below are still made.
        if (!result.isSuccess()) {
          // There was a problem.
          Log.d("STD", "Problem setting up In-app Billing: " + result);
          return;
        }
        // billingReady is static, so purchases are refreshed at most once per process across all
        // instances, even if setup runs again after dispose.
        if (!billingReady) {
          billingReady = true;
          refreshPurchases();
        }
      }
    });

    // Both subscriptions are made at once, without waiting for billing setup; the listeners are
    // kept in fields so dispose can unsubscribe the same objects.
    EventBus.getInstance().subscribe(createSubscribeListener(), "BeginGooglePlaySubscribe", null);

    EventBus.getInstance().subscribe(createPanelListener(), "ShowProIapPanel", null);
  }

  private Listener createSubscribeListener() {
    subscribeListener = new Listener() {

      @Override
      public void onEvent(Notification n) {
        launchPurchaseFlow();
      }
    };
    return subscribeListener;
  }

  private Listener createPanelListener() {
    panelListener = new Listener() {

      @Override
      public void onEvent(Notification n) {
        /*
         * Extract the "source" property of the event.
         */
        Object obj = n.getPayload();
        String source = null;
        // A payload that is not a map, or a map with no source entry, falls back to the label
        // unknown.
        if (obj != null && obj instanceof Map) {
          Map<String, String> map = (Map<String, String>) obj;
          source = map.get("source");
        }
        if (source == null) {
          source = "unknown";
        }
        showSubscribeDialog(source);
      }
    };
    return panelListener;
  }

  @Override
  public void dispose() {
    // Uses the same topic names and listener objects that setup registered.
    EventBus.getInstance().unsubscribe(subscribeListener, "BeginGooglePlaySubscribe", null);
    EventBus.getInstance().unsubscribe(panelListener, "ShowProIapPanel", null);
    flushPending();
  }

  /**
   * Queue a query of owned purchases and update the premium flag from it.
   */
  protected synchronized void refreshPurchases() {

    // The task only issues the query and returns; it stays at the head of the queue until the
    // inventory callback calls onTaskDone.
    enqueue(new Runnable() {
      public void run() {
        // Captures the runnable itself so the callback can remove this exact task from the queue.
        final Runnable task = this;
        BillingHelper.InventoryFinishedListener listener = new BillingHelper.InventoryFinishedListener() {

          @Override
          public void onInventoryFinished(BillingResult result, Inventory inventory) {
            // On failure the premium flag is left as it was. On success it becomes true only if
            // the inventory holds the current pro product id and false otherwise, which can turn
            // an existing premium flag off.
            if (!result.isFailure()) {
              AppProperties.setBoolean("premium.account", inventory.hasPurchase(getProProductId()));
            }
            // Called for both outcomes; without it the head task would never leave the queue and
            // no later billing task would run.
            onTaskDone(task);
          }
        };

        // Queries every known pro SKU, copied from the cached set into a fresh list.
        List<String> skus = new ArrayList<String>(getValidSkus());
        billingClient.queryInventory(true, skus, listener);
      }
    });
  }

  /**
   * Queue up a billing task; start it if the queue is initially empty.
   *
   * @param task
   *            the runnable that performs the work, which should call
   *            onTaskDone when it completes.
   */
  private void enqueue(Runnable task) {
    // The queue also serves as a busy marker: its head is the running task, which is removed only
    // in onTaskDone.
    synchronized (this) {
      if (taskQueue.isEmpty()) {
        taskQueue.add(task);
        // When the queue is idle, the task runs at once on the caller's thread while the lock is
        // held. Otherwise it waits: with a refresh running, a purchase task becomes the second
        // element and is started by onTaskDone after the refresh callback.
        task.run();
      } else {
        taskQueue.add(task);
      }
    }
  }

  /** Mark the current queue as dirty and teardown the billing service. */
  protected void flushPending() {
    synchronized (this) {
      // If a task is still in flight, the client is not released here; pendingFlush is set instead
      // and checked by onTaskDone.
      if (!taskQueue.isEmpty()) {
        pendingFlush = true;
      } else {
        releaseBilling();
      }
    }
  }

  /** Remove the task from the queue and start the next task. */
  protected void onTaskDone(Runnable task) {
    synchronized (this) {
      // With pendingFlush set, finishing a task clears the whole queue, so tasks still waiting are
      // dropped without running.
      if (pendingFlush) {
        flushPending();
        pendingFlush = false;
        taskQueue.clear();
      } else {
        // remove matches with equals, so the completed runnable must be the same object that was
        // queued; the new head, if there is one, is started while the lock is held.
        taskQueue.remove(task);
        if (!taskQueue.isEmpty()) {
          taskQueue.get(0).run();
        }
      }
    }
  }

  /** Release the billing service. */
  protected void releaseBilling() {
    // Allows for a client that was never created or was already released; the field is cleared
    // either way, so later calls skip dispose.
    if (billingClient != null) {
      billingClient.dispose();
    }
    billingClient = null;
  }

  /**
   * Hands an activity result to the billing helper.
   */
  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Pass on the activity result to the helper for handling
    return billingClient.handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds the callback for one purchase task; whatever the result, it ends by passing that task
   * to onTaskDone so the queue moves on.
   */
  protected BillingHelper.PurchaseFinishedListener createPurchaseListener(final Runnable task) {
    return new BillingHelper.PurchaseFinishedListener() {
      @Override
      public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        if (result.isFailure()) {
          Log.d("STD", "Error purchasing: " + result);
          // Analytics errors are caught here so they can never skip the onTaskDone call below.
          try {
            Analytics.trackEventWithLabel("Subscription IAP", "Subscribe",
                    "Failed~" + result.getResponse());
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (getValidSkus().contains(purchase.getSku())
            || purchase.getSku().equals(defaultSku)) {
          // Reached only for a successful purchase whose SKU is in the valid set or equals
          // defaultSku; a successful purchase of any other SKU updates nothing but still ends the
          // task.
          AppProperties.setBoolean("premium.account", true);
          EventBus.getInstance().post("IAPPurchased", null);

          try {
            Analytics
                    .trackEventWithLabel("Subscription IAP", "Subscribe", "Completed");
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        onTaskDone(task);
      }
    };
  }

  /**
   * Unlike DefaultPurchaseHandler, this handler always reports that purchases are possible.
   */
  @Override
  public boolean canPurchase() {
    return true;
  }

  /**
   * Launch the purchase flow
   */
  private void launchPurchaseFlow() {
    enqueue(new Runnable() {
      public void run() {
        try {
          // Passing this ties the callback to this queued runnable, so onTaskDone can later remove
          // it.
          BillingHelper.PurchaseFinishedListener listener = createPurchaseListener(this);

          // No developer payload is sent.
          String payload = "";

          // Buys only the currently configured product id, not every SKU in the valid set.
          billingClient.launchPurchaseFlow(AppContext.getActivity(), getProProductId(), 10001,
                  listener, payload);
        } catch (Exception e) {
          // When the flow cannot be started, the user only sees a toast.
          Toast.makeText(AppContext.getActivity(),
                  "Something went wrong. Please try again later.", Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /**
   * Get the set of well-known, valid SKUs.
   */
  public Set<String> getValidSkus() {
    // Parsed once and cached, so later changes to validSubIds are not seen by this instance.
    if (validSkus == null) {
      // ValueCodec must turn the stored value into a List, or this cast throws.
      List<String> skus = (List<String>) ValueCodec.parse(AppProperties.getString("validSubIds",
              "[\"sspro01\",\"sspro02\",\"sspro03\",\"sspro04\",\"sspro05\",\"stockspy.pro\"]"));
      validSkus = new HashSet<String>(skus);
    }
    return validSkus;
  }

  /**
   * Get the active product ID.
   */
  public String getProProductId() {
    // Falls back to defaultSku, which is read from subscription.sku once at class load.
    return AppProperties.getString("proProductId", defaultSku);
  }

}
