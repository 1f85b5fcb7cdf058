/*
 * View holder for header rows; it looks up the text view with id text once and keeps it for
 * binding.
 */
package tv.privotia.android.gui.program;

import android.view.View;
import android.widget.TextView;

import tv.privotia.android.R;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

public class ProgramHeaderObjectHolder extends AbstractImageObjectHolder {
	public TextView text;

	public ProgramHeaderObjectHolder(View itemView) {
		super(itemView);
		text = (TextView) itemView.findViewById(R.id.text);
	}
}
