/*
 * Holds a finished SQL WHERE fragment together with its bind values in placeholder order. Callers
 * fill the OR and AND condition lists exposed by the Builder and then call build(), which renders
 * "(a OR b) AND (c AND d)" and collects the parameters in the same order; an invalid builder
 * renders a condition that never holds.
 */
package com.renritor.ee.qm.db.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

public class QMDBEventCursorFilter {

    private final String sqlPart;
    private final List<Object> params;

    private QMDBEventCursorFilter(String sqlPart, List<Object> params) {
        this.sqlPart = sqlPart;
        this.params = params;
    }

    public String getSqlPart() {
        return sqlPart;
    }

    public List<Object> getParameters() {
        return params;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Starts valid; setValid(false) makes build() ignore every collected condition.
         */
        private boolean valid = true;

        private final List<ConditionPart> andConditions = new ArrayList<>();
        private final List<ConditionPart> orConditions = new ArrayList<>();

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public List<ConditionPart> getAndConditions() {
            return andConditions;
        }

        public List<ConditionPart> getOrConditions() {
            return orConditions;
        }

        public QMDBEventCursorFilter build() {
            List<Object> params = new ArrayList<>();
            if (!valid) {
                // "1<>1" matches no row and needs no parameters.
                return new QMDBEventCursorFilter("1<>1", params);
            }

            StringBuilder filter = new StringBuilder();

            // With only one list filled no joining AND is written, and with both empty the SQL
            // part is an empty string.
            if (!orConditions.isEmpty()) {
                collectCondition(orConditions, filter, params, " OR ");
            }

            if (!andConditions.isEmpty()) {
                if (!orConditions.isEmpty()) {
                    filter.append(" AND ");
                }

                collectCondition(andConditions, filter, params, " AND ");
            }
            return new QMDBEventCursorFilter(filter.toString(), params);
        }

        private void collectCondition(List<ConditionPart> conditionParts, StringBuilder filter, List<Object> params, String delimiter) {
            filter.append("(");
            StringJoiner joiner = new StringJoiner(delimiter);
            for (ConditionPart conditionPart : conditionParts) {
                joiner.add(conditionPart.condition());
                // A collection value is spread into one parameter per element in iteration order,
                // a null value adds nothing because the condition is literal SQL, and any other
                // value adds a single parameter.
                if (conditionPart.paramValue() instanceof Collection<?> collection) {
                    params.addAll(collection);
                } else if (conditionPart.paramValue() != null) {
                    params.add(conditionPart.paramValue());
                }
            }
            filter.append(joiner).append(")");
        }
    }
}
