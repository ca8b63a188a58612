/*
 * Lists the kinds of BES transactions, each with a display name and a numeric id. The ids run from
 * 1 to 10 in declaration order.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

public enum TransactionType {
    MAIL_SERVER_THREAD ("Mail Server Thread", 1),
    MESSAGE_TO_HANDHELD ("Message To Handheld", 2),
    MESSAGE_FROM_HANDHELD ("Message From Handheld", 3),
    ATTACHMENTS_RETRIEVAL ("Attachments Retrieval", 4),
    USER_ACTIVATION ("User Activation", 5),
    MESSAGE_RESCAN ("Message Rescan", 6),
    EMAIL_RECONCILIATION ("Email Reconciliation", 7),
    DELAYED_NOTIFICATION ("Delayed Notification", 8),
    OUT_OF_COVERAGE ("Out Of Coverage", 9),
    ENCRYPTION_ACTIVITY ("Encryption Activity", 10);
    
    private String name;
    private int id;

    /**
     * getName returns this display text, such as "Mail Server Thread", not the constant name that
     * the enum's own name() method gives.
     */
    TransactionType(String name, int id){
        this.name=name;
        this.id=id;
    }
    
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
}
