/*
 * Shows one card per match from a JSON array of scores and marks two standout matches of the day.
 * update stores the array and works out two positions. maxDiffPosition is the match with the
 * largest goal gap. bestMatchPosition is the closest match with the most goals, with 0-0 and 1-1
 * results left out. onBindViewHolder fills each card from the JSON object at its position and
 * colours the result text by comparing it with the player names carried in the intent. It
 * highlights those two positions only when there are more than two matches.
 */
package branerel.FIFA.ScoreRecorder.DayByDayScoring.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.MatchStats;
import branerel.com.app.fifa.R;

public class MatchStatisticsAdapter extends RecyclerView.Adapter<MatchStatisticsAdapter.MyViewHolder>{

    Context context;
    JSONArray scoreJsonArray;
    /**
     * Stays -1 when every difference is 0 or no score could be read, so no card gets the best-win
     * mark.
     */
    int maxDiffPosition = -1;
    /**
     * Stays -1 when every match is 0-0 or 1-1, since those never become candidates.
     */
    int bestMatchPosition = -1;
    Intent intent;
    /**
     * Groups candidate matches by absolute goal difference; each list keeps array order.
     */
    HashMap<Integer, ArrayList<MatchStats> > mapOfStats ;

    /**
     * Both positions stay -1 here, so nothing is highlighted until update has run.
     */
    public MatchStatisticsAdapter(Context context, JSONArray jsonArray, Intent intent){
        mapOfStats = new HashMap<Integer, ArrayList<MatchStats>>();
        this.context =context;
        this.scoreJsonArray = jsonArray;
        this.intent = intent;
    }

    public void update(JSONArray scoreArray){
        this.scoreJsonArray = scoreArray;
        notifyDataSetChanged();
        // The reset keeps positions from a previous array from carrying over when the new array
        // yields no candidate.
        maxDiffPosition = -1;
        bestMatchPosition = -1;
        mapOfStats.clear();
        ArrayList<Integer> difflist = new ArrayList<Integer>();
        ArrayList<Integer> sumlist = new ArrayList<Integer>();
        ArrayList<MatchStats> matchStatsList = new ArrayList<MatchStats>();

        // A null array leaves both lists empty, so both positions stay -1.
        if(scoreArray!=null) {
            for (int i = 0; i < scoreJsonArray.length(); i++) {
                try {
                    // If either count is missing, the JSONException is logged and nothing is added
                    // for this entry.
                    int score1 = scoreJsonArray.getJSONObject(i).getInt(Constants.FirstPlayerGoalCount);
                    int score2 = scoreJsonArray.getJSONObject(i).getInt(Constants.SecondPlayerGoalCount);
                    sumlist.add(score1+score2);
                    // The difference is absolute: 3-1 and 1-3 both give 2, and a draw gives 0.
                    if (score1 > score2) {
                        difflist.add(score1 - score2);}
                    else if(score2>score1){
                        difflist.add(score2-score1);
                    }
                    else if(score1 == score2){
                        difflist.add(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(difflist.size()>0){
            // The running maximum starts at 0 and changes only on a strictly larger value, so ties
            // keep the earlier index and a day of draws has no best win. Example: diffs 2,0,4 give
            // position 2.
            int maxdifference = 0;
            for(int i=0;i<difflist.size();i++){
                if(maxdifference < difflist.get(i)){
                    maxdifference = difflist.get(i);
                    maxDiffPosition= i ;}
            }

            // This second pass builds a MatchStats for each entry, holding its sum, its absolute
            // difference and its array position.
            for( int i=0;i<scoreJsonArray.length();i++){
                MatchStats matchStats = new MatchStats();
                // With these defaults of 0, an entry whose counts can't be read looks like 0-0 and
                // is dropped below.
                int score1 = 0;
                int score2 = 0 ;
                try {
                     score1 = scoreJsonArray.getJSONObject(i).getInt(Constants.FirstPlayerGoalCount);
                     score2 = scoreJsonArray.getJSONObject(i).getInt(Constants.SecondPlayerGoalCount);

                    matchStats.setSum(score1+score2);
                    matchStats.setMatchPosition(i);
                    if(score1>score2){
                        matchStats.setDifference(score1-score2);}
                    else if (score1<score2){
                            matchStats.setDifference(score2-score1);
                    }
                       else{matchStats.setDifference(0);}

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Goalless and 1-1 draws are never candidates. Higher draws such as 2-2 are, and
                // with difference 0 they fall in the closest group ahead of any win.
                if( (score1 ==0 &&score2==0) || (score1==1 && score2 ==1 ) ) {
                }
                else{
                matchStatsList.add(matchStats);
                }
            }            //Finalize which is a best match

            // The guard matters because Collections.min throws on an empty key set, which happens
            // when every match was excluded.
            if(matchStatsList.size()>0){
                for(int i = 0; i<matchStatsList.size() ; i++){
                    MatchStats thisMatch  = matchStatsList.get(i);
                    // Appends to an existing bucket or starts a new one, so each bucket lists its
                    // matches in ascending position.
                    if( mapOfStats.get(thisMatch.getDifference())!=null){
                       mapOfStats.get(thisMatch.getDifference()).add(thisMatch);
                    }else{
                        ArrayList<MatchStats> arrayList = new ArrayList<MatchStats>();
                        arrayList.add(thisMatch);
                        mapOfStats.put(thisMatch.getDifference(),arrayList);
                    }
                } // mapOfStats is ready to handle

                            //First check all difference whichever is mindifference  have entry in the corresponding array list
                            //If more than one match has it, pick the one with the highest goal sum
                            //If two are equal select match position which is higher 
                // Collections.min takes the smallest gap, so the closest games compete for best
                // match.
                ArrayList<MatchStats> closestMatches = mapOfStats.get(Collections.min(mapOfStats.keySet()));
                // finalMatchStat is the bucket's first element, and its sum field is overwritten
                // as the running maximum in the loop below.
                MatchStats finalMatchStat = closestMatches.get(0);
                for( int i=0;i<closestMatches.size();i++){
                    // With <=, a later match with an equal sum replaces an earlier one, and the
                    // first element always passes against itself. Example: closest-bucket sums 3,
                    // 5, 5 at positions 0, 2, 4 give bestMatchPosition 4.
                    if(finalMatchStat.getSum() <= closestMatches.get(i).getSum()){
                        finalMatchStat.setSum(closestMatches.get(i).getSum());
                        bestMatchPosition = closestMatches.get(i).getMatchPosition();
                    }

                }
               }
             }
            }

    @Override
    public MatchStatisticsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_matchstatistics,parent,false);
        return new MatchStatisticsAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MatchStatisticsAdapter.MyViewHolder holder, int position) {
        try {
            // A JSONException from any key ends this block early. The card's remaining fields then
            // keep what the recycled view last showed.
            holder.firstPlayerScore.setText(String.valueOf(scoreJsonArray.getJSONObject(position).getInt(Constants.FirstPlayerGoalCount)));
            holder.secondPlayerScore.setText(String.valueOf(scoreJsonArray.getJSONObject(position).getInt(Constants.SecondPlayerGoalCount)));
            // Match numbers are 1-based, so position 0 shows Match # 1.
            holder.matchNumber.setText("Match # "+String.valueOf(position+1));
            holder.firstTeam.setText(scoreJsonArray.getJSONObject(position).getString(Constants.FirstPlayerTeam));
            holder.secondTeam.setText(scoreJsonArray.getJSONObject(position).getString(Constants.SecondPlayerTeam));
            holder.winText.setText(scoreJsonArray.getJSONObject(position).getString(Constants.WhoWon));
            // The colour depends on the exact text: "Draw", or a player name from the intent
            // followed by " won". Any other text keeps the view's current colour.
            if(holder.winText.getText().equals("Draw")){
                holder.winText.setTextColor(Color.parseColor("#FFBB33"));
            }else if(holder.winText.getText().equals(intent.getStringExtra(Constants.FirstPlayerName)+" won")){
                holder.winText.setTextColor(Color.parseColor("#AA66CC"));
            }else if(holder.winText.getText().equals(intent.getStringExtra(Constants.SecondPlayerName)+" won")){
                holder.winText.setTextColor(Color.parseColor("#FF4444"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Highlights apply only from three matches up. With one or two matches, every card is
        // reset to white with no label.
        if(scoreJsonArray.length()>2){

            if(position==maxDiffPosition){
                holder.cardView.setCardBackgroundColor(Color.MAGENTA);
                holder.bestWinText.setText("Best Win of the day");
            }
            else{
                // This reset matters because views are recycled; without it, a card reused at
                // another position would keep an old highlight.
                holder.cardView.setCardBackgroundColor(Color.WHITE);
                holder.bestWinText.setText("");
            }

            // This is checked after the best-win test, so when both positions are the same card it
            // shows green with "Best Match of the day".
            if(position==bestMatchPosition){
                holder.cardView.setCardBackgroundColor(Color.GREEN);
                holder.bestWinText.setText("Best Match of the day");
            }


        }
        else {
            holder.cardView.setCardBackgroundColor(Color.WHITE);
            holder.bestWinText.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // The row count reads the array directly, so it matches whatever update or the constructor
        // last stored.
        return  scoreJsonArray.length();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView firstPlayerScore,secondPlayerScore,matchNumber,bestWinText,firstTeam,secondTeam,winText;
        CardView cardView;

        /**
         * Each view is looked up once per holder, so binding only sets values.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            firstPlayerScore =(TextView)itemView.findViewById(R.id.firstPlayerScore);
            secondPlayerScore = (TextView)itemView.findViewById(R.id.secondPlayerScore) ;
            matchNumber = (TextView)itemView.findViewById(R.id.matchnumber);
            cardView = (CardView)itemView.findViewById(R.id.cardView);
            bestWinText = (TextView) itemView.findViewById(R.id.bestWinText);
            firstTeam = (TextView)itemView.findViewById(R.id.firstTeamName);
            secondTeam = (TextView) itemView.findViewById(R.id.secondTeamName);
            winText = (TextView)itemView.findViewById(R.id.winText);

        }
    }
}
