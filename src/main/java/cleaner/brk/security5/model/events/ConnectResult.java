/*
 * Wraps one ResultCode value; result starts as FAIL, but the only constructor overwrites it with
 * its argument.
 */
package cleaner.brk.security5.model.events;

public class ConnectResult {
    public  enum ResultCode{
        SUCCCESS,
        FAIL,
        HANGON,
        UNCONNECTED
    }
    public ResultCode result = ResultCode.FAIL;

    public ConnectResult(ResultCode code){
        this.result = code;
    }
}
