package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactions;

/**
 * Callbacks of the reporting requests: secured login URL, transaction list, batch close, transaction report.
 */
public interface CoreAPIReportingListener extends CoreAPIErrorListener {

    void onLoginUrlRetrieved(String url);

    void onTransactionListResponse(CoreTransactions transactions);

    void onRequestCloseBatchResponse(CoreCloseBatchResponse response);

    void onTransactionReportRetrieved(CoreTransactionReports reports);
}
