/*
 * Shows a profile page with the app version, the event website link, a sign-out confirmation and
 * the account's email addresses. When confirmed, sign-out sends
 * EventListActivity.LOGOUT_BROADCAST_ACTION, and the listener of that broadcast acts on it.
 * FetchEmails builds the email list: the local address from EventDAO comes first, then the
 * acnt_emails entries returned by AccountsAPI.getEmails. Each row's delete icon carries that
 * email's id in its tag, and DeleteEmailTask removes it and reloads the list on success. Returning
 * from AddEmailActivity with RESULT_OK also reloads the list. onActivityCreated must find the
 * views before setListeners and setValues touch them.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.ui.CustomTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile Page
 */
public class MyEventProfileFragment extends Fragment {

    private CustomTextView lblSignOut;              // Logout option
    private CustomTextView lblVersion;              // App version
    private CustomTextView lblWebsite;              // Event site web-link
    /**
     * Checked in onActivityResult to reload the emails after one is added.
     */
    protected static final int REQUEST_ADD_EMAIL = 10; //Request code for email addition

    private CustomTextView lblAddnewEmail;     // Add new email option
    private ListView listView;
    private View progressBar;
    private EmailListAdapter adapter;           //Email listing adapter
    /**
     * Holds only the most recently started delete task.
     */
    private DeleteEmailTask deleteEmailTask;
    private View view;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with a null parent, so the root layout's params from XML are not applied.
            return inflater.inflate(R.layout.my_profile_info,null);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            init();
            // Must come before setListeners and setValues, which dereference these views.
            findAllViews();
            setListeners();
            setValues();


        }

        private void init(){
        }

        private void findAllViews(){
            view = getView();
            lblVersion  = (CustomTextView) view.findViewById(R.id.lblVersion);
            lblSignOut  = (CustomTextView) view.findViewById(R.id.lblSignOut);
            lblWebsite = (CustomTextView) view.findViewById(R.id.lblwebsite);
            lblAddnewEmail = (CustomTextView) view.findViewById(R.id.lblAddnewEmail);
            listView = (ListView) view.findViewById(R.id.listView);
            progressBar = view.findViewById(com.onesignal.R.id.progressBar);
            // Starts empty: getCount is 0 until FetchEmails sets the array.
            adapter = new EmailListAdapter(getActivity());
            listView.setAdapter(adapter);
        }


    /**
     *  Click listeners handling
     */
        private void setListeners(){
            //Sign Out
            lblSignOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLogoutAlert();
                }
            });

            //Web Link
            lblWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtil.isOnline(getActivity())) {
                        // The URL is the label's own trimmed text passed through
                        // CommonUtil.getSecureUrl; when offline the tap does nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtil.getSecureUrl(lblWebsite.getText().toString().trim()))));
                    }
                }
            });

            //Add new email option
            lblAddnewEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AddEmailActivity.class);
                    startActivityForResult(intent, REQUEST_ADD_EMAIL);
                }
            });
        }

        /**
         * Shows the app version and loads the account emails.
         */
        private void setValues(){
            lblVersion.setText(getString(R.string.my_profile_lbl_version, EventEdgeApplication.versionName));

            // First load; onPreExecute swaps the list for the progress bar until the result
            // arrives.
            new FetchEmails().execute();
        }

        private void showLogoutAlert() {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.application_name))
                    .setMessage(R.string.msg_logout_alert)
                    .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = getActivity();
                            // The dialog can outlive the fragment's activity, so the broadcast is
                            // only sent while one is attached.
                            if (context != null) {
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(new Intent(EventListActivity.LOGOUT_BROADCAST_ACTION));
                            }
                        }
                    })
                    .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }

        /**
         * Shared by every row's delete icon; getView stores the email id in the icon's tag.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.deleteEmail) {
                    try {
                        // The tag is the Integer id set in getView, turned into the string
                        // DeleteEmailTask sends to AccountsAPI.deleteEmail; any exception is
                        // ignored.
                        String emailId = String.valueOf(v.getTag());
                        deleteEmailTask = new DeleteEmailTask(getActivity());
                        deleteEmailTask.execute(emailId);
                    } catch (Exception e) {
                    }
                }
            }
        };

        /**
         * Backed by a JSONArray of email objects; a null array shows zero rows.
         */
        private class EmailListAdapter extends BaseAdapter{
            private LayoutInflater inflater;
            private JSONArray emailArray = null;

            EmailListAdapter(Context context){
                super();
                inflater = LayoutInflater.from(context);
            }

            public void setList(JSONArray emailArray){
                this.emailArray= emailArray;
            }
            @Override
            public int getCount() {
                return emailArray == null ? 0 : emailArray.length();
            }

            @Override
            public JSONObject getItem(int position) {
                // optJSONObject returns null for an out-of-range index or a non-object entry,
                // which getView then leaves unbound.
                return emailArray.optJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                JSONObject json = emailArray.optJSONObject(position);
                // Entries without an id, such as the local address, report 0.
                return json != null ? json.optLong("id") : 0;
            }



            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    // The delete listener is attached once per inflated row and kept across reuse
                    // through the ViewHolder.
                    convertView = inflater.inflate(R.layout.account_email_listitem, null);
                    holder.txtEmail = (TextView) convertView.findViewById(R.id.txt_email);
                    holder.deleteIcon = (ImageView) convertView.findViewById(R.id.deleteEmail);
                    holder.deleteIcon.setOnClickListener(clickListener);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                JSONObject item = getItem(position);
                if(item != null){
                    holder.txtEmail.setText(item.optString("emails"));
                    // A missing id reads as 0, so the local address row has no delete icon; rows
                    // with an id carry it in the icon's tag.
                    if(item.optInt("id") == 0) {
                        holder.deleteIcon.setVisibility(View.GONE);
                    }else{
                        holder.deleteIcon.setVisibility(View.VISIBLE);
                        holder.deleteIcon.setTag(item.optInt("id"));
                    }
                }
                return convertView;
            }

            private class ViewHolder {
                TextView txtEmail;
                ImageView deleteIcon;
            }
        }
        private class FetchEmails extends AsyncTask<String , Void , JSONObject>{

            @Override
            protected JSONObject doInBackground(String... params) {
                JSONArray list = new JSONArray();
                // The local address sits at index 0 with only an "emails" field, so it shows first
                // and cannot be deleted here.
                if(!TextUtils.isEmpty(EventDAO.getEmailAddress())) {
                    try {
                        list.put(0, new JSONObject().put("emails", EventDAO.getEmailAddress()));
                    }catch(Exception e){
                    }
                }
                // The same response is returned to onPostExecute, where a code other than 200
                // shows an error toast.
                JSONObject resp = AccountsAPI.getEmails();
                JSONArray jsonArray = null;
                try {
                    jsonArray = resp.optJSONArray("acnt_emails");
                    if(jsonArray != null) {
                        // Remote entries are appended after the local address in server order;
                        // non-object entries become nulls.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            list.put(jsonArray.optJSONObject(i));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Replaces the adapter's array on the background thread; the list redraws only
                // when onPostExecute calls notifyDataSetChanged.
                adapter.setList(list);
                return resp;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // Skips all UI work once the fragment has no activity.
                if (isCancelled() || getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Even on an error the list is refreshed, so it can still show the local address.
                if (jsonObject.optInt("code") != 200)
                {
                    Toast.makeText(getActivity(),ErrorsDAO.getErrorMessage(getContext(), jsonObject),Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
        /**
         * Deletes one email by id and, on success, starts a fresh FetchEmails.
         */
        private class DeleteEmailTask extends AsyncTask<String, Void, JSONObject> {

            /**
             * The activity captured when the task was created; it is used for the toast and the
             * dialogs.
             */
            private Context context;

            DeleteEmailTask(Context context) {
                this.context = context;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(String... strings) {
                return AccountsAPI.deleteEmail(strings[0]);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);

                if (isCancelled() || getActivity() == null) {
                    return;
                }

                int code = jsonObject.optInt("code");
                // 200 confirms and reloads, -1 shows the no-network dialog, and any other code
                // goes to ErrorsDAO.showResponseError.
                switch (code) {
                    case 200:
                        Toast.makeText(context, R.string.add_email_remove_email_success, Toast.LENGTH_SHORT).show();
                        new FetchEmails().execute();
                        break;
                    case -1:
                        SimpleDialogFragment.createBuilder(context, getFragmentManager())
                                .setTitle(R.string.add_email_remove_email_title)
                                .setMessage(R.string.signup_no_network)
                                .setPositiveButtonText(R.string.signup_no_network_btn_close)
                                .show();
                        break;
                    default:
                        ErrorsDAO.showResponseError(context, jsonObject, R.string.add_email_remove_email_title);
                        break;
                }
            }
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The result data is not read; a successful add only triggers a reload.
            if (requestCode == REQUEST_ADD_EMAIL && resultCode == Activity.RESULT_OK) {
                new FetchEmails().execute();
            }
        }

}
