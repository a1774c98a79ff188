// Stand-in for the platform class: one combination of flex field values (an assist group), with the id it is saved under.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

public class FlexEntireData {

    public enum FlexFieldDataType {
        LONG, STRING
    }

    public class FlexData {

        private final FlexProperty property;
        private final Object value;
        private FlexFieldDataType dbType;

        public FlexData(FlexProperty property, Object value) {
            this.property = property;
            this.value = value;
        }

        public FlexProperty getProperty() {
            return property;
        }

        public Object getValue() {
            return value;
        }

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }
    }

    private Long id;
    private List<FlexData> flexDatas = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }
}
