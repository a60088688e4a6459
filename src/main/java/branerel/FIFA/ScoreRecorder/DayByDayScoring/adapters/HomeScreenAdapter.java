/*
 * Lists saved score tables as rows that show two player names and a date, one row per ScoreTable
 * in the list given to the constructor or to update. Each row's holder sets a click listener on
 * its layout. A click opens MatchStatisticsScreen and passes the names and the date as extras,
 * which it reads back from the row's own text views rather than from the list.
 */
package branerel.FIFA.ScoreRecorder.DayByDayScoring.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.activities.MatchStatisticsScreen;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;
import branerel.com.app.fifa.R;

public class HomeScreenAdapter extends RecyclerView.Adapter<HomeScreenAdapter.MyViewHolder> {
    Context context ;
    ArrayList<ScoreTable> scoreTableArrayList;

    public HomeScreenAdapter(Context context,ArrayList<ScoreTable> scoreTableArrayList ){
         this.context=context;
         this.scoreTableArrayList=scoreTableArrayList;

     }

    /**
     * Swaps in the new list reference rather than copying it. notifyDataSetChanged then rebinds
     * every visible row.
     */
    public void update(ArrayList<ScoreTable> scoreTables){
        this.scoreTableArrayList=scoreTables;
        notifyDataSetChanged();

    }


    @Override
    public HomeScreenAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is
        // passed only so the layout's size parameters are applied.
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_homerecords_layout,parent,false);
        return new HomeScreenAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeScreenAdapter.MyViewHolder holder, int position) {
        // These texts must be set here because the click handler later reads them back as the
        // extras it sends.
        holder.firstPlayerName.setText(scoreTableArrayList.get(position).getFirstPlayerName());
        holder.secondPlayerName.setText(scoreTableArrayList.get(position).getSecondPlayerName());
        holder.dateText.setText(scoreTableArrayList.get(position).getDate());
    }

    @Override
    public int getItemCount() {
        // The row count follows whichever list the constructor or the last update call supplied.
        return scoreTableArrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView firstPlayerName, secondPlayerName;
        TextView dateText;
        LinearLayout linearLayout;

        public MyViewHolder(View itemView) {
            super(itemView);

            firstPlayerName = (TextView)itemView.findViewById(R.id.FirstPlayerName_Text);
            secondPlayerName = (TextView) itemView.findViewById(R.id.SecondPlayerName_Text);
            dateText  = (TextView)itemView.findViewById(R.id.dateText);
            linearLayout = (LinearLayout)itemView.findViewById(R.id.linearlayout);

            // The listener is attached once per holder but reads the text views at click time.
            // After recycling, it sends the values of whichever row the holder currently shows.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(),MatchStatisticsScreen.class);
                    // MatchStatisticsAdapter reads the two name extras back from its intent to
                    // colour each match's result text.
                    intent.putExtra(Constants.FirstPlayerName,firstPlayerName.getText().toString());
                    intent.putExtra(Constants.SecondPlayerName,secondPlayerName.getText().toString());
                    intent.putExtra(Constants.MatchDate,dateText.getText().toString());
                    v.getContext().startActivity(intent);


                }
            });
        }
    }
}
