package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One page (six questions) of the personality test. Each row's answer group is tagged with the
 * question index as text; its seven buttons stand for the answers 0 to 6, checked from the answers
 * map, and the listener records a new choice.
 */
public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionHolder> {
    private static final int PAGE_SIZE = 6;
    private static final int[] BUTTONS = {R.id.neg3, R.id.neg2, R.id.neg1, R.id.zero, R.id.plus1, R.id.plus2, R.id.plus3};
    private final ArrayList<String> questions;
    private final HashMap<String, Integer> answers;
    private final RadioGroup.OnCheckedChangeListener listener;
    private int page;

    public QuestionAdapter(ArrayList<String> questions, HashMap<String, Integer> answers, int page, RadioGroup.OnCheckedChangeListener listener) {
        this.questions = questions;
        this.answers = answers;
        this.page = page;
        this.listener = listener;
    }

    public void setPage(int page) {
        this.page = page;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return Math.max(0, Math.min(PAGE_SIZE, questions.size() - page * PAGE_SIZE));
    }

    @Override
    public QuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuestionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_personality_question, parent, false));
    }

    @Override
    public void onBindViewHolder(QuestionHolder holder, int position) {
        int index = page * PAGE_SIZE + position;
        holder.question.setText(questions.get(index));
        // The listener is detached while the stored answer is checked, so binding records nothing.
        holder.answer.setOnCheckedChangeListener(null);
        holder.answer.setTag(String.valueOf(index));
        Integer answer = answers.get(String.valueOf(index));
        if (answer != null && answer >= 0 && answer < BUTTONS.length)
            holder.answer.check(BUTTONS[answer]);
        else
            holder.answer.clearCheck();
        holder.answer.setOnCheckedChangeListener(listener);
    }

    static class QuestionHolder extends RecyclerView.ViewHolder {
        final TextView question;
        final RadioGroup answer;

        QuestionHolder(View v) {
            super(v);
            question = v.findViewById(R.id.questionText);
            answer = v.findViewById(R.id.answerGroup);
        }
    }
}
