package de.velravik.license;

import de.velravik.license.xml.VoucherOption;

import java.util.List;

/**
 * Result of a voucher check of LicenseManagerVoucher.
 */
public interface LicenseManagerVoucherListener
{
    /**
     * @param errorCode 0 = voucher valid, -1 = no server connection, other = error code of the server
     * @param licence licence text to store (valid voucher only)
     * @param options options the voucher unlocks (valid voucher only)
     */
    public void finished(int errorCode, String licence, List<VoucherOption> options);
}
