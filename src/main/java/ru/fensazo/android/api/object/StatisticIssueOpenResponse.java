package ru.fensazo.android.api.object;

/**
 * Answer of statistic.issue-open: {"session":"..."}, the reader session id the later
 * statistic.issue-update and statistic.issue-close calls carry.
 */
public class StatisticIssueOpenResponse extends FensazoResponse {
    public String session;
}
