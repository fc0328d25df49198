// Stand-in for the junk scan/clean SDK's tree node (com.garbage.pojo.ItemNode): wraps one scan result.
package com.garbage.pojo;

public class ItemNode<T> {
    /** Selected for cleaning; scan results start selected. */
    public boolean checkStatus = true;
    private final T content;

    public ItemNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }
}
