/*
 * Holds one fee charged on an application: its description, amount due, amount paid, payment
 * status text, confirmation number and payment date, and whether it is a convenience fee and for
 * which payment method. It has plain getters and setters only, so nothing compares amount paid
 * with amount due or derives the status from the other fields.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.util.Calendar;

@SuppressWarnings("unused")
public class ApplicationFee {
    /**
     * Payment method a convenience fee applies to; NA is the default, used while the fee is not
     * marked as a convenience fee.
     */
    public static enum ConvenienceFeePaymentType {
        NA,
        BANK_ACCOUNT,
        CREDIT_CARD;
    }

    private String mDescription = "";
    private double mAmount = 0.0;
    /**
     * Tracked apart from the amount due; a partial payment leaves the two values different.
     */
    private double mAmountPaid = 0.0;
    private String mPaymentStatus = "";
    /**
     * Reads as zero until a confirmation number is stored.
     */
    private long mPaymentConfirmationNumber = 0;
    /**
     * Null until a payment date is set; setPaymentDate keeps the caller's Calendar object without
     * copying it.
     */
    private Calendar mPaymentDate = null;
    private boolean mIsConvenienceFee = false;
    private ConvenienceFeePaymentType mConvenienceFeePaymentType = ConvenienceFeePaymentType.NA;

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public double getAmountPaid() {
        return mAmountPaid;
    }

    public void setAmountPaid(double amountPaid) {
        mAmountPaid = amountPaid;
    }

    public String getPaymentStatus() {
        return mPaymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        mPaymentStatus = paymentStatus;
    }

    public long getPaymentConfirmationNumber() {
        return mPaymentConfirmationNumber;
    }

    public void setPaymentConfirmationNumber(long paymentConfirmationNumber) {
        mPaymentConfirmationNumber = paymentConfirmationNumber;
    }

    public Calendar getPaymentDate() {
        return mPaymentDate;
    }

    public void setPaymentDate(Calendar paymentDate) {
        mPaymentDate = paymentDate;
    }

    public boolean isConvenienceFee() {
        return mIsConvenienceFee;
    }

    public void setIsConvenienceFee(boolean convenienceFee) {
        mIsConvenienceFee = convenienceFee;
    }

    public ConvenienceFeePaymentType getConvenienceFeePaymentType() {
        return mConvenienceFeePaymentType;
    }

    public void setConvenienceFeePaymentType(ConvenienceFeePaymentType convenienceFeePaymentType) {
        mConvenienceFeePaymentType = convenienceFeePaymentType;
    }
}
