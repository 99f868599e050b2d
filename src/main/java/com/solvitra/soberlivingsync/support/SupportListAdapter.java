/*
 * Fills each support-list row with a contact's full name and category, and with phone, SMS and
 * mail buttons that start the dialer, a messaging chooser or an email chooser. SupportFragment
 * builds it with contacts already sorted by order and with an application context, so every
 * started activity carries FLAG_ACTIVITY_NEW_TASK. getView sets listeners that pass the row
 * position. call, sendSms and sendEmail then look up the contact whose order minus one equals that
 * position, rather than indexing the list directly. A null phone hides both the call and SMS
 * buttons, and a null email hides the mail button.
 */
package com.solvitra.soberlivingsync.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvitra.soberlivingsync.R;

import java.util.List;

class SupportListAdapter extends ArrayAdapter<SupportContact> {

        LayoutInflater inflater;
        private List<SupportContact> contactList;
        private ImageButton phone;
        private ImageButton sms;
        private ImageButton mail;
        private TextView sponsorNameView;
        private TextView sponsorTitleView;

        private String phoneNumber;
        private String email;

        public SupportListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<SupportContact> objects) {

                super(context, resource, objects);

                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // This is the same list given to the superclass, so its indexes match the
                // positions getView receives.
                contactList = objects;

        }

        @Override
        public @NonNull
        View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                View view = convertView;

                // A recycled row is reused as is. Every field and listener below is then
                // overwritten, so nothing from the row's previous contact is left behind.
                if (view == null) {

                        view = inflater.inflate(R.layout.support_item_view, parent, false);

                }

                phone = view.findViewById(R.id.phoneBtn);
                sms = view.findViewById(R.id.smsBtn);
                mail = view.findViewById(R.id.mailBtn);
                sponsorNameView = view.findViewById(R.id.sponsorName);
                sponsorTitleView = view.findViewById(R.id.sponsorTitle);

                // Calling and texting both need a phone number, so a null phone hides both
                // buttons.
                phone.setVisibility(contactList.get(position).getPhone() == null ? View.GONE : View.VISIBLE);
                sms.setVisibility(contactList.get(position).getPhone() == null ? View.GONE : View.VISIBLE);
                mail.setVisibility(contactList.get(position).getEmail() == null ? View.GONE : View.VISIBLE);

                sponsorNameView.setText(contactList.get(position).getFullName());
                sponsorTitleView.setText(contactList.get(position).getCategory());

                phoneNumber = contactList.get(position).getPhone();
                email = contactList.get(position).getEmail();

                // Listeners are replaced on every bind, so a recycled row always acts on its
                // current position.
                sms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                sendSms(position);
                        }
                });

                mail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                sendEmail(position);
                        }
                });

                phone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                call(position);
                        }
                });

                return view;

        }

        /**
         * Scans every contact and keeps the last one whose order minus one equals position. For
         * example, position 0 matches order 1. If nothing matches, the number stays empty and the
         * URI is just "tel:". This works only while order values run 1, 2, 3 in list order.
         */
        private void call(int position) {
                String phoneNumber = "";
                for(SupportContact c : contactList){
                        if(c.getOrder() - 1 == position){
                                phoneNumber = c.getPhone();
                        }
                }

                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                // The adapter's context is the application context, and starting an activity from
                // outside an activity needs a new task.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                        getContext().startActivity(callIntent);
                }catch (SecurityException e){
                        // CALL_PHONE permission not granted; the call is skipped
                }

        }

        /**
         * Finds the recipient in the same way as call: the last contact whose order minus one
         * equals position, or an empty address when none matches. Each contact is logged under the
         * tag "CONT".
         */
        private void sendEmail(int position) {
                Log.d("CONT", "" + position);

               String recipientEmail = "";
                for(SupportContact c : contactList){
                        Log.d("CONT", "" + c);
                        if(c.getOrder() - 1 == position){
                                recipientEmail = c.getEmail();
                        }
                }

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipientEmail});
                // The "message/rfc822" type narrows the chooser to apps that handle email. The
                // chooser intent needs its own NEW_TASK flag, because it is the one actually
                // started.
                emailIntent.setType("message/rfc822");
                final Intent sendMail = Intent.createChooser(emailIntent, "Choose an Email client");
                sendMail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(sendMail);

        }

        /**
         * Uses the same order-minus-one lookup as call and sendEmail. The number is passed both in
         * the "sms:" URI and as an "address" extra, and the chooser lets the user pick the
         * messaging app.
         */
        private void sendSms(int position) {

                String recipientNumber = "";
                for(SupportContact c : contactList){
                        if(c.getOrder() - 1 == position){
                                recipientNumber = c.getPhone();
                        }
                }

                final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.setData(Uri.parse("sms:" + recipientNumber));
                sendIntent.putExtra("address", recipientNumber);

                final Intent sendSms = Intent.createChooser(sendIntent, "Choose a Messaging client");
                sendSms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(sendSms);

        }

}
