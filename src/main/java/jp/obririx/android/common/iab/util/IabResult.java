package jp.obririx.android.common.iab.util;

/**
 * Outcome of one billing operation: the store's response code (0 is success) or one of the
 * helper's own negative codes, with a message.
 */
public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.RESPONSE_OK;
    }

    public String toString()
    {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
