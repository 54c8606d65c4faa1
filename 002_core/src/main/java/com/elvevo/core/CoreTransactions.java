package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A page of the transaction list.
 */
public class CoreTransactions {

    private final ArrayList<CoreTransactionSummary> transactions;

    /**
     * @param data the data of the transactions event, whose "transactions" holds the list
     */
    @SuppressWarnings("unchecked")
    public CoreTransactions(HashMap<String, Object> data) {
        transactions = (ArrayList<CoreTransactionSummary>) data.get("transactions");
    }

    public ArrayList<CoreTransactionSummary> getTransactions() {
        return transactions;
    }
}
