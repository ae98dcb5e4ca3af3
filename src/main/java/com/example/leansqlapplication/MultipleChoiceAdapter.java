/*
 * Shows MultipleChoiceQuestion items in a RecyclerView and keeps the learner's choices in
 * selectedAnswers, indexed like the question list. Binding restores each item's checked option
 * from that array and option clicks write into it, so choices survive view recycling; callers read
 * them through getSelectedAnswers.
 */
package com.example.leansqlapplication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

/**
 * One item per question, with four radio options; remembers the option chosen for each question.
 */
public class MultipleChoiceAdapter extends RecyclerView.Adapter<MultipleChoiceAdapter.ViewHolder> {
    public final List<MultipleChoiceQuestion> questions;
    /**
     * Sized once from the list in the constructor, so the question list must not change length
     * afterwards.
     */
    private final int[] selectedAnswers;

    public MultipleChoiceAdapter(List<MultipleChoiceQuestion> questions) {
        this.questions = questions;
        selectedAnswers = new int[questions.size()];
        Arrays.fill(selectedAnswers, -1);
    }

    /** The chosen option's 0-based index for each question, -1 where nothing is chosen. */
    public int[] getSelectedAnswers() {
        // Returns the live array, not a copy, so it reflects clicks made after the call.
        return selectedAnswers;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_multiple_choice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MultipleChoiceQuestion question = questions.get(position);
        holder.questionText.setText(question.question);
        // Each question needs at least four options, since all four buttons are filled from
        // options.get(0) to get(3); any further options are not shown.
        for (int i = 0; i < holder.options.length; i++) {
            int index = i;
            holder.options[i].setText(question.options.get(i));
            holder.options[i].setChecked(selectedAnswers[position] == i);
            // The position is read when the click happens rather than captured at bind time, as
            // the holder may since have been bound to another item.
            holder.options[i].setOnClickListener(v ->
                    selectedAnswers[holder.getAdapterPosition()] = index);
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView questionText;
        final RadioButton[] options;

        ViewHolder(View itemView) {
            super(itemView);
            questionText = itemView.findViewById(R.id.questionText);
            options = new RadioButton[]{
                    itemView.findViewById(R.id.option1),
                    itemView.findViewById(R.id.option2),
                    itemView.findViewById(R.id.option3),
                    itemView.findViewById(R.id.option4)
            };
        }
    }
}
