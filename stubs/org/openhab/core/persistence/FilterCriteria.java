/* Stand-in for the host's core API: only the members this add-on calls. */
package org.openhab.core.persistence;

import java.time.ZonedDateTime;

import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.types.State;

/** What a query asks for: an item, a time range, a state with an operator, an order and a page. */
public class FilterCriteria {

    /**
     * Plain constants here, unlike openHAB's Operator, where each also carries its comparison
     * symbol, such as "=" or "<".
     */
    public enum Operator {
        EQ,
        NEQ,
        GT,
        GTE,
        LT,
        LTE
    }

    public enum Ordering {
        ASCENDING,
        DESCENDING
    }

    private @Nullable String itemName;
    private @Nullable ZonedDateTime beginDate;
    private @Nullable ZonedDateTime endDate;
    private @Nullable State state;
    private Operator operator = Operator.EQ;
    private Ordering ordering = Ordering.DESCENDING;
    private int pageNumber;
    private int pageSize = Integer.MAX_VALUE;

    public @Nullable String getItemName() {
        return itemName;
    }

    public FilterCriteria setItemName(@Nullable String itemName) {
        this.itemName = itemName;
        return this;
    }

    public @Nullable ZonedDateTime getBeginDate() {
        return beginDate;
    }

    public FilterCriteria setBeginDate(@Nullable ZonedDateTime beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public @Nullable ZonedDateTime getEndDate() {
        return endDate;
    }

    public FilterCriteria setEndDate(@Nullable ZonedDateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public @Nullable State getState() {
        return state;
    }

    public FilterCriteria setState(@Nullable State state) {
        this.state = state;
        return this;
    }

    public Operator getOperator() {
        return operator;
    }

    public FilterCriteria setOperator(Operator operator) {
        this.operator = operator;
        return this;
    }

    public Ordering getOrdering() {
        return ordering;
    }

    public FilterCriteria setOrdering(Ordering ordering) {
        this.ordering = ordering;
        return this;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public FilterCriteria setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    public int getPageSize() {
        return pageSize;
    }

    public FilterCriteria setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    @Override
    public String toString() {
        return "FilterCriteria [itemName=" + itemName + ", beginDate=" + beginDate + ", endDate=" + endDate
                + ", state=" + state + ", operator=" + operator + ", ordering=" + ordering + ", pageNumber="
                + pageNumber + ", pageSize=" + pageSize + "]";
    }
}
