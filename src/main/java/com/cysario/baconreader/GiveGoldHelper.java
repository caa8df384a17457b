/*
 * Runs the award flow for one link or comment: a dialog offers silver, gold or platinum, and the
 * choice is sent to the reddit API as an award type id. The response decides between a buy-coins
 * dialog, an error toast, or success handling that logs analytics, bumps a link's stored gold
 * count, toasts the author's name and sends a DETAIL_FULLSCREEN event. The registered
 * OnGiveGoldListener hears every outcome with a success flag. checkCreddits first refreshes the
 * user's creddit count and then opens the dialog, and initGoldAfterPayment wires in a listener
 * taken from GiveGoldListeners before doing so.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.cysario.baconreader.adapters.LinkHelper;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.GiveGoldResponse;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.ThingData;
import com.cysario.baconreader.reddit.User;
import com.cysario.baconreader.utils.EventCenter;
import com.cysario.baconreader.utils.Utils;

import java.util.HashMap;

import timber.log.Timber;

/**
 * T is the kind of thing awarded; the same post instance is passed back to the listener.
 */
public class GiveGoldHelper<T extends ThingData>
{
  private Activity activity;
  private T post;

  private OnGiveGoldListener<T> onGiveGoldListener;

  public GiveGoldHelper(Activity activity, T post)
  {
    this.activity = activity;
    this.post = post;
  }

  public void setOnGiveGoldListener(OnGiveGoldListener<T> onGiveGoldListener)
  {
    this.onGiveGoldListener = onGiveGoldListener;
  }

  public void show()
  {
    this.giveGoldDialog();
  }

  /**
   * Either argument at -1 means unknown and keeps the generic message; with balance 100 and price
   * 500 the text reports both numbers.
   */
  private void buyGoldDialog(int price, int balance)
  {
    String text = "You have no gold creddit to gild this. Visit reddit.com to purchase coins.";
    if(price > -1 && balance > -1)
    {
      text = String.format("You do not have enough coins to do that. Coin balance is %d, and a price is %s. Visit reddit.com to purchase coins.", balance, price);
    }

    final AlertDialog alertDialog = Utils.getAlertBuilder(activity)
            .setTitle("Buy coins")
            .setMessage(text)
            .setNegativeButton(android.R.string.cancel, null)
            .create();

    Utils.showButtonsAsStack(alertDialog, true);

    alertDialog.show();
  }

  private void buyGoldDialog()
  {
    this.buyGoldDialog(-1, -1);
  }

  private void giveGoldDialog()
  {
    // Button roles map to award ids: positive is gid_3 platinum, negative gid_2 gold, neutral
    // gid_1 silver.
    Utils.getAlertBuilder(activity)
            .setTitle("Give award")
            .setMessage("Spend some coins to award this?")
            .setPositiveButton("Give platinum", (dialog, which) -> this.giveGold("gid_3"))
            .setNegativeButton("Give gold", (dialog, which) -> this.giveGold("gid_2"))
            .setNeutralButton("Give silver", (dialog, which) -> this.giveGold("gid_1"))
            .show();
  }

  public void checkCreddits()
  {
    // Not cancelable, so the user waits for getMe to finish.
    final ProgressDialog dialog = Utils.getProgressDialog(activity);
    dialog.setMessage("Please wait while BaconReader is checking for your creddits");
    dialog.setCancelable(false);
    dialog.show();

    RedditApi.getMe(activity, new Tasks.OnCompleteListener<User>()
    {
      @Override
      public void onComplete(User result)
      {
        dialog.dismiss();
        // Stores the fresh creddit count in the session before showing the award dialog.
        SessionManager.setGoldCreddits(result.gold_creddits);

        show();
      }

      @Override
      public void onCancel(String error)
      {
        // On failure the progress dialog simply closes and no award dialog is shown.
        dialog.dismiss();
      }
    });
  }

  public ThingType getType(Class<? extends ThingData> clazz)
  {
      // Matches the exact class, so the result is non-null only when clazz is Link or Comment and
      // post is an instance of it; a subclass of either gives null, and the success toast then
      // names no author.
      if (clazz.equals(Link.class))
      {
          if (post instanceof Link) return ThingType.LINK;
      }
      else if (clazz.equals(Comment.class))
      {
          if (post instanceof Comment) return ThingType.COMMENT;
      }

      return null;
  }

  public void giveGoldLink(final Activity activity, Link link, final LinkHelper.LinkHelperListener linkHelperListener)
  {
    // Works on a fresh helper for the given link, not on this helper's post; the listener forwards
    // every outcome, success or not.
    GiveGoldHelper<Link> giveGold = new GiveGoldHelper<>(activity, link);
    giveGold.setOnGiveGoldListener(new OnGiveGoldListener<Link>()
    {
        @Override
        public void onGild(Link thing, boolean isSuccess)
        {
            if (linkHelperListener != null)
            {
                linkHelperListener.onItemChanged(thing);
            }
        }
    });

    giveGold.show();
  }

  public static void initGoldAfterPayment(Activity activity, Object linkOrComment)
  {
      // Both static listeners are cleared at the end on every path, so each stored listener serves
      // at most one call.
      if (linkOrComment != null)
      {
          if (linkOrComment instanceof Link)
          {
              GiveGoldHelper<Link> helper = new GiveGoldHelper<>(activity, (Link) linkOrComment);
              // The matching static listener must be set, otherwise no creddit check or dialog
              // happens.
              if (GiveGoldListeners.onGiveGoldLinkListener != null)
              {
                  helper.setOnGiveGoldListener(GiveGoldListeners.onGiveGoldLinkListener);
                  helper.checkCreddits();
              }
          }
          else if (linkOrComment instanceof Comment)
          {
              GiveGoldHelper<Comment> helper = new GiveGoldHelper<>(activity, (Comment) linkOrComment);
              if (GiveGoldListeners.onGiveGoldCommentListener != null)
              {
                  helper.setOnGiveGoldListener(GiveGoldListeners.onGiveGoldCommentListener);
                  helper.checkCreddits();
              }
          }
      }

      // annihilation
      GiveGoldListeners.onGiveGoldLinkListener = null;
      GiveGoldListeners.onGiveGoldCommentListener = null;
  }

  private void giveGold(final String type)
  {
    final ProgressDialog dialog = Utils.getProgressDialog(activity);
    dialog.setMessage("Please wait while you're giving award to the user ");
    dialog.setCancelable(false);
    dialog.show();

    Tasks.OnCompleteListener<GiveGoldResponse> onCompleteListener = new Tasks.OnCompleteListener<GiveGoldResponse>()
    {
      // Shared exit: closes the progress dialog and reports the outcome with this helper's post.
      private void doOnComplete(boolean isSuccess)
      {
        dialog.dismiss();

        if(onGiveGoldListener != null)
        {
          onGiveGoldListener.onGild(post, isSuccess);
        }
      }

      @Override
      public void onComplete(GiveGoldResponse response)
      {
        Timber.i("isInsufficientFunds=" + response.isInsufficientFunds() + ", balance=" + response.balance() + ", price=" + response.price());

        // Insufficient funds is checked before the generic failure, so it gets the buy dialog with
        // the response's price and balance instead of an error toast.
        if(response.isInsufficientFunds())
        {
          this.doOnComplete(false);
          buyGoldDialog(response.price(), response.balance());
        }
        else if(!response.isSuccess())
        {
          doOnComplete(false);
          Toast.makeText(activity, response.error(), Toast.LENGTH_LONG).show();
        }
        else
        {
          FlurryHelper.logEvent("give_gold");

          HashMap<String, String> params = new HashMap<>();
          // Maps the id back to a label for analytics, e.g. gid_2 gives gold; any other id logs
          // unknown.
          params.put("type", type.equals("gid_1") ? "silver" : type.equals("gid_2") ? "gold" : type.equals("gid_3") ? "platinum" : "unknown");

          FlurryHelper.logEvent("give_award", params);

          ThingType thingType = getType(GiveGoldHelper.this.post.getClass());
          StringBuilder str = new StringBuilder("You successfully awarded user ");

          if (thingType != null)
          {
              switch(thingType)
              {
                  case LINK:
                  {
                      Link post = (Link) GiveGoldHelper.this.post;
                      // Only links update their stored gold count; comments just get the toast.
                      LinksetManager.incGold(post, type);

                      str.append(post.author);
                      str.append(" for their submission");
                      break;
                  }

                  case COMMENT:
                  {
                      Comment post = (Comment) GiveGoldHelper.this.post;

                      str.append(post.author);
                      str.append(" for their comment");
                      break;
                  }
              }
          }

          Toast.makeText(GiveGoldHelper.this.activity, str.toString(), Toast.LENGTH_LONG).show();
          EventCenter.send("DETAIL_FULLSCREEN", null);

          doOnComplete(true);
        }
      }

      @Override
      public void onCancel(String error)
      {
        dialog.dismiss();

        // A null error closes without the buy dialog; either way the listener hears failure.
        if(error != null)
          buyGoldDialog();

        doOnComplete(false);
      }
    };

    // post.name identifies the thing to award.
    RedditApi.giveGold(activity, post.name, type, onCompleteListener);
  }

  /**
   * Called once per giveGold request, on insufficient funds, error, cancel or success.
   */
  public interface OnGiveGoldListener<T extends ThingData>
  {
    public void onGild(T thing, boolean success);
  }

  public enum ThingType
  {
      LINK,
      COMMENT
  }
}
