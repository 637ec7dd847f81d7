/*
 * Carries the identifying and selection fields of a station: id, grader and station numbers, full
 * and short names, enabled and selected flags, and status. These are the same fields
 * StationDetailsDTO starts with, but this class has no tallies, no ordering and no data-type
 * marker. Each setter stores its argument unchanged and returns this, so calls can be chained. No
 * field is validated or defaulted.
 */
package za.co.pelbeto.web.dto;

@SuppressWarnings("MissingJavadoc")
    public class StationSelectDTO
    {
        private String id;
        /**
         * The numbers are boxed and can be null.
         */
        private Integer graderNumber;

        private Integer stationNumber;

        private String stationFullName;
        private String stationShortName;

        /**
         * The flags are three-state Boolean values that stay null until set. Unboxing one that was
         * never set throws NullPointerException.
         */
        private Boolean enabled;
        private Boolean selected;

        private String status;

        public String getId()
        {
            return id;
        }

        public StationSelectDTO setId(String id)
        {
            this.id = id;
            return this;
        }

        public Integer getGraderNumber()
        {
            return graderNumber;
        }

        public StationSelectDTO setGraderNumber(Integer graderNumber)
        {
            this.graderNumber = graderNumber;
            return this;
        }

        public Integer getStationNumber()
        {
            return stationNumber;
        }

        public StationSelectDTO setStationNumber(Integer stationNumber)
        {
            this.stationNumber = stationNumber;
            return this;
        }

        public Boolean getEnabled()
        {
            return enabled;
        }

        public StationSelectDTO setEnabled(Boolean enabled)
        {
            this.enabled = enabled;
            return this;
        }

        public Boolean getSelected()
        {
            return selected;
        }

        public StationSelectDTO setSelected(Boolean selected)
        {
            this.selected = selected;
            return this;
        }

        public String getStatus()
        {
            return status;
        }

        public StationSelectDTO setStatus(String status)
        {
            this.status = status;
            return this;
        }

        public String getStationFullName()
        {
            return stationFullName;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationSelectDTO setStationFullName(String stationFullName)
        {
            this.stationFullName = stationFullName;
            return this;
        }

        public String getStationShortName()
        {
            return stationShortName;
        }

        @SuppressWarnings("MissingJavadoc")
        public StationSelectDTO setStationShortName(String stationShortName)
        {
            this.stationShortName = stationShortName;
            return this;
        }
    }
