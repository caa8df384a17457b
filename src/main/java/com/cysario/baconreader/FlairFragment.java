/*
 * Lets the user pick a flair for either a link or the user in a subreddit, then applies it. The
 * flair choices arrive as JSON in the arguments, and whether a Link is also present decides link
 * mode versus user mode for the adapter, the title and the accept button. The adapter reports
 * picks through onChangeCurrent and removals through onClear, which update currentFlair and the
 * custom text field. Accept then runs setFlair, which either hands the result straight back to the
 * host activity or sends it to the reddit API first. Results and cancels reach the activity
 * through FlairListener when it implements it.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cysario.baconreader.adapters.FlairAdapter;
import com.cysario.baconreader.adapters.OnFlairChangeListener;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.reddit.FlairSelector;
import com.cysario.baconreader.reddit.FlairSelector.Choice;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.List;

public class FlairFragment extends Fragment implements View.OnClickListener, OnFlairChangeListener
{
  /**
   * Argument keys; their string values are all distinct, so the JSON choices, the subreddit and
   * the link never overwrite one another in the Bundle.
   */
  private static final String ARG_FLAIR_CHOICE = "ARG_FLAIR_CHOICE";
  private static final String ARG_LINK = "ARG_LINKID";
  private static final String ARG_SUBREDDIT = "ARG_LINK";
  private FlairAdapter adapter;
  /**
   * Flair options decoded in onCreate and shared with the adapter.
   */
  private List<Choice> flairItems;
  /**
   * Flair the user last picked; null until a pick is made or after a clear.
   */
  private FlairSelector.Choice currentFlair;
  private ListView listView;
  private EditText customFlairTagView;
  private Button acceptButton;
  private String subreddit;
  private Link link;

  /**
   * Builds a user-flair fragment: with no link stored, onCreate reads a null link and the fragment
   * runs in user mode.
   */
  public static Fragment instance(List<Choice> flairItems, String subreddit)
  {
    Bundle args = new Bundle();
    args.putString(ARG_FLAIR_CHOICE, Choice.toJson(flairItems));
    args.putString(ARG_SUBREDDIT, subreddit);

    Fragment fragment = new FlairFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Builds a link-flair fragment; the stored link switches adapter mode, title and accept button
   * handling to link flair.
   */
  public static Fragment instance(List<Choice> flairItems, String subreddit, Link link)
  {
    Bundle args = new Bundle();
    args.putString(ARG_FLAIR_CHOICE, Choice.toJson(flairItems));
    args.putString(ARG_SUBREDDIT, subreddit);
    args.putParcelable(ARG_LINK, link);

    Fragment fragment = new FlairFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Arguments must have been set by one of the instance factories, since getArguments is
    // dereferenced directly.
    flairItems = Choice.fromJson(getArguments().getString(ARG_FLAIR_CHOICE));
    subreddit = getArguments().getString(ARG_SUBREDDIT);
    link = getArguments().getParcelable(ARG_LINK);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.flair, container, false);

    ThemeHelper.applyMediumBunch(view, new int[]{
            R.id.title,
            R.id.customFlairTagView,
            R.id.cancel,
            R.id.accept
    });

    this.acceptButton = view.findViewById(R.id.accept);
    this.customFlairTagView = view.findViewById(R.id.customFlairTagView);
    this.listView = view.findViewById(R.id.listView);

    TextView titleView = view.findViewById(R.id.titleView);

    // Handlers and adapter are set up before the onChangeCurrent call below, which needs both the
    // adapter and the field.
    this.initCustomFlairHandlers();
    this.initAdapter();

    // The title stays at the layout default when neither link nor subreddit was given.
    if(this.link != null)
    {
      titleView.setText(R.string.select_link_flair_tag);
    }
    else if(this.subreddit != null)
    {
      titleView.setText(R.string.select_user_flair_tag);
    }

    view.findViewById(R.id.cancel).setOnClickListener(this);
    this.acceptButton.setOnClickListener(this);

    // Runs with currentFlair, null on first creation, so the field starts disabled and empty and,
    // in link mode, accept starts disabled.
    this.onChangeCurrent(this.currentFlair);

    return view;
  }

  private void initAdapter()
  {
    // 0 for user flair, 1 for link flair
    int mode = this.link == null ? 0 : 1;

    this.adapter = new FlairAdapter(getActivity(), this.flairItems, this, mode);
    this.adapter.setRemoveFlairEnabled(true);
    this.listView.setAdapter(this.adapter);
    this.adapter.requery();
  }

  private void initCustomFlairHandlers()
  {
    this.customFlairTagView.setOnTouchListener((view, event) ->
    {
      if(event.getAction() == MotionEvent.ACTION_UP)
      {
        // Treats a release within the right compound drawable's width from the field's right edge
        // as a tap on that icon, e.g. field width 400 and icon width 48 means x of 352 or more;
        // the text is cleared and the event consumed, otherwise the event passes on so normal
        // editing works.
        if(event.getX() >= (customFlairTagView.getWidth() - customFlairTagView.getCompoundDrawables()[2].getBounds().width()))
        {
          customFlairTagView.setText("");
          return true;
        }
      }

      return false;
    });
  }

  @Override
  public void onClick(View v)
  {
    switch(v.getId())
    {
    case R.id.accept:
      this.setFlair();
      break;

    case R.id.cancel:
      Utils.hideSoftKeyboard(getActivity(), this.customFlairTagView);

      // Cancel only notifies hosts that implement FlairListener; other hosts get nothing beyond
      // the hidden keyboard.
      if(getActivity() instanceof FlairListener)
        ((FlairListener) getActivity()).onCloseFlairConfig();

      break;

    default:
      break;
    }
  }

  private void setFlair()
  {
    Utils.hideSoftKeyboard(getActivity(), this.customFlairTagView);

    // With no current flair both id and text stay null, and onCompleteFlair then shows the cleared
    // message.
    final String id = (this.currentFlair != null) ? this.currentFlair.id : null;

    String text = (this.currentFlair != null) ? this.customFlairTagView.getText().toString() : null;

    // An empty custom field falls back to the chosen option's own text, e.g. a blank field and
    // choice text "Mod" send "Mod".
    if((text == null || text.length() <= 0) && this.currentFlair != null)
      text = this.currentFlair.text;

    // For a new link no request is sent; the id and text go straight back to the host activity.
    if(FlairActivity.isNewLink)
    {
      ((FlairListener) getActivity()).onCloseFlairConfig(id, text);
    }
    else
    {
      String name = this.link != null ? this.link.name : null;
      final String flairText = text;
      final String flairId = id;

      // Link flair passes the link's name; user flair passes null for it.
      RedditApi.selectFlair(BaconReader.getApplication(), this.subreddit, name, text, id, new Tasks.OnCompleteListener<Void>()
      {

        @Override
        public void onComplete(Void v)
        {
          // Only link flair reacts to completion: it stores the new text on the link, updates
          // LinksetManager, then finishes.
          if(link != null)
          {
            link.link_flair_text = flairText;

            LinksetManager.update(link);

            onCompleteFlair(flairId, flairText);
          }
        }

        // Failures are dropped: no message is shown and the fragment stays open.
        @Override
        public void onCancel(String error)
        {
          return;
        }
      });

      // User flair finishes right after the request is started, without waiting for its result.
      if(this.link == null)
        this.onCompleteFlair(id, text);
    }
  }

  /**
   * Posts to the UI thread because it can be invoked from the request's completion callback;
   * returns early if the fragment is no longer attached to an activity.
   */
  private void onCompleteFlair(final String id, final String flairText)
  {
    final Activity activity = getActivity();
    if(activity == null)
      return;

    activity.runOnUiThread(new Runnable()
    {

      @Override
      public void run()
      {
        // Link mode takes precedence over user mode when choosing the analytics event name.
        String event = ((link != null) ? "Set_Link_Flair" : (subreddit != null) ? "Set_User_Flair" : null);
        FlurryHelper.logEvent(event);

        // A null id, as after onClear, shows the cleared message instead of the set message.
        int toastTextId = (id == null) ? R.string.flair_cleared : R.string.flair_setup;
        Toast.makeText(activity, toastTextId, Toast.LENGTH_LONG).show();

        if(activity instanceof FlairListener)
        {
          // Link mode returns the updated link; user mode returns the id and text.
          if(link != null)
          {
            ((FlairListener) activity).onCloseFlairConfig(link);
          }
          else
          {
            ((FlairListener) activity).onCloseFlairConfig(id, flairText);
          }
        }
      }
    });
  }

  /**
   * Adapter callback for a new pick: records it, then recomputes the custom field and accept
   * button state from it.
   */
  @Override
  public void onChangeCurrent(FlairSelector.Choice flairChoice)
  {
    this.currentFlair = flairChoice;

    DbReddit r = DBManager.fetchDbSubreddit(subreddit);

    // The text is editable only for a non-empty choice that is itself editable, or when the
    // locally stored subreddit is marked moderated; a null choice or a missing subreddit record
    // leaves it read-only.
    boolean canEditCustomFlair = (flairChoice != null) && flairChoice.notEmpty() && (flairChoice.editable || (r != null && r.subreddit != null && r.subreddit.moderated));

    if(this.link != null)
    {
      boolean canSelect = Boolean.FALSE;

      if(flairChoice != null && flairChoice.notEmpty())
      {
        canSelect = Boolean.TRUE;
      }

      this.customFlairTagView.setEnabled(canSelect);
    }

    // Accept is enabled for any non-empty choice, but drawAccept only changes the button in link
    // mode.
    this.drawAccept((flairChoice != null) && flairChoice.notEmpty());
    this.customFlairTagView.setEnabled(canEditCustomFlair);
    // Read-only choices clear the field, so setFlair then falls back to the choice's own text.
    this.customFlairTagView.setText((canEditCustomFlair && this.currentFlair != null) ? this.currentFlair.text : "");

    // The accent tag icon marks an editable choice that has text; otherwise the icon is grey.
    this.setLeftIcon(canEditCustomFlair && flairChoice != null && flairChoice.text != null);

    this.adapter.requery();
  }

  private void drawAccept(boolean canSelect)
  {
    if(this.canModifyAcceptButton())
    {
      int acceptButtonColor = (canSelect) ? ContextCompat.getColor(getActivity(), R.color.blue) : ThemeHelper.getData(R.attr.secondaryTextColor);
      this.acceptButton.setTextColor(acceptButtonColor);
      this.acceptButton.setEnabled(canSelect);
    }
  }

  /**
   * Removal from the adapter: clearing currentFlair before setFlair makes it send a null id and
   * text at once, without waiting for accept.
   */
  @Override
  public void onClear()
  {
    this.currentFlair = null;
    this.adapter.requery();
    this.setFlair();
  }

  private void setLeftIcon(boolean isActive)
  {
    int leftIconId = isActive ? R.drawable.ic_accent_tag_small : R.drawable.ic_grey_tag_small;
    // Index 2 is the right drawable, kept so the clear icon the touch listener relies on survives
    // the left icon swap.
    Drawable rightIcon = this.customFlairTagView.getCompoundDrawables()[2];
    Drawable leftIcon = ContextCompat.getDrawable(getActivity(), leftIconId);
    this.customFlairTagView.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, rightIcon, null);
  }

  /**
   * User flair never recolors or disables the accept button.
   */
  private boolean canModifyAcceptButton()
  {
    return this.link != null;
  }
}
