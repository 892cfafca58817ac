// Stand-in for the OpenCab HOS contract classes (outside code no registry serves): the Parcelable
// hours-of-service status and clocks that HosContentProvider hands to client apps.
package org.opencabstandard.provider;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

public final class HOSContract {
    private HOSContract() {
    }

    public static class ClockV2 implements Parcelable {
        public enum ValueType { STRING, DURATION }

        private String label;
        private String value;
        private boolean important;
        private boolean limitsDrivingRange;
        private Double durationSeconds;
        private ValueType valueType = ValueType.STRING;

        public ClockV2() {
        }

        protected ClockV2(Parcel in) {
            label = in.readString();
            value = in.readString();
            important = in.readInt() == 1;
            limitsDrivingRange = in.readInt() == 1;
            durationSeconds = in.readInt() == 1 ? in.readDouble() : null;
            valueType = ValueType.valueOf(in.readString());
        }

        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
        public boolean isImportant() { return important; }
        public void setImportant(boolean important) { this.important = important; }
        public boolean isLimitsDrivingRange() { return limitsDrivingRange; }
        public void setLimitsDrivingRange(boolean limitsDrivingRange) { this.limitsDrivingRange = limitsDrivingRange; }
        public Double getDurationSeconds() { return durationSeconds; }
        public void setDurationSeconds(Double durationSeconds) { this.durationSeconds = durationSeconds; }
        public ValueType getValueType() { return valueType; }
        public void setValueType(ValueType valueType) { this.valueType = valueType; }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeString(value);
            dest.writeInt(important ? 1 : 0);
            dest.writeInt(limitsDrivingRange ? 1 : 0);
            dest.writeInt(durationSeconds != null ? 1 : 0);
            if (durationSeconds != null) dest.writeDouble(durationSeconds);
            dest.writeString(valueType.name());
        }

        public static final Creator<ClockV2> CREATOR = new Creator<ClockV2>() {
            @Override public ClockV2 createFromParcel(Parcel in) { return new ClockV2(in); }
            @Override public ClockV2[] newArray(int size) { return new ClockV2[size]; }
        };
    }

    public static class HOSStatusV2 implements Parcelable {
        private List<ClockV2> clocks = new ArrayList<>();
        private String manageAction;
        private String logoutAction;

        public HOSStatusV2() {
        }

        protected HOSStatusV2(Parcel in) {
            clocks = in.createTypedArrayList(ClockV2.CREATOR);
            manageAction = in.readString();
            logoutAction = in.readString();
        }

        public List<ClockV2> getClocks() { return clocks; }
        public void setClocks(List<ClockV2> clocks) { this.clocks = clocks; }
        public String getManageAction() { return manageAction; }
        public void setManageAction(String manageAction) { this.manageAction = manageAction; }
        public String getLogoutAction() { return logoutAction; }
        public void setLogoutAction(String logoutAction) { this.logoutAction = logoutAction; }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(clocks);
            dest.writeString(manageAction);
            dest.writeString(logoutAction);
        }

        public static final Creator<HOSStatusV2> CREATOR = new Creator<HOSStatusV2>() {
            @Override public HOSStatusV2 createFromParcel(Parcel in) { return new HOSStatusV2(in); }
            @Override public HOSStatusV2[] newArray(int size) { return new HOSStatusV2[size]; }
        };
    }
}
