/*
 * Binds each OSLWCommentItem into a row of the rowcomment layout, filling user name, date, comment
 * text and star rating.
 */
package com.belranex.lwp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

public class OSLWCommentAdapter extends ArrayAdapter<OSLWCommentItem> {

 /**
  * Kept to look up the layout inflater service in getView.
  */
 private Context context;

 public OSLWCommentAdapter(Context context, int textViewResourceId) {
  super(context, textViewResourceId);
  this.context = context;
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
 
  View v = convertView;
  
  // Rows are recycled; a new one is inflated only when the list has none to reuse.
  if (v == null) {
   LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   v = vi.inflate(R.layout.rowcomment, null);
  }

  OSLWCommentItem o = getItem(position);
  
  // A null item leaves a recycled row showing its previous contents.
  if (o != null) {
		            
   TextView username	= (TextView) v.findViewById(R.id.cusername);
   TextView date		= (TextView) v.findViewById(R.id.cdate);
   TextView comment		= (TextView) v.findViewById(R.id.ccomment);
   
   RatingBar rate		= (RatingBar) v.findViewById(R.id.crate);

   // Set it to UI
   username.setText(o.getUsername());
   date.setText(o.getDate());
   comment.setText(o.getComment());
   rate.setRating(o.getRate());
  }
  
  return v;
 }

}
