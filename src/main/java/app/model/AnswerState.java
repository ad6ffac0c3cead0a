/*
 * Enumerates answer states and persists each as its ordinal; null encodes as 0, the same as
 * NotAnswered.
 */
package app.model;

import converter.TypeConverter;

public enum  AnswerState {
  NotAnswered,
  Answering,
  Answered,

  FirstAsk,

  NotApplicable,
  PonderAnswering_NA,
  PonderAnswered_NA;

  public static final class AnswerStateConverter extends TypeConverter<Integer, AnswerState> {
    @Override
    public Integer toDbValue(AnswerState value) {
      return value == null ? 0 : value.ordinal();
    }
    /**
     * Null decodes to NotAnswered, and 3 decodes to FirstAsk.
     */
    public AnswerState toEnum(Integer value) {
      if (value == null)
        return AnswerState.values()[0];
      else
        return AnswerState.values()[value];
    }
  }
}
