package ru.fensazo.android.api.object;

/**
 * Answer of statistic.issue-update and statistic.issue-close: {} on success.
 */
public class StatisticIssueResponse extends FensazoResponse {
}
