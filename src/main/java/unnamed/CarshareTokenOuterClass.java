package unnamed;

/**
 * Contains class definition for Carshare Token.
 */
public final class CarshareTokenOuterClass {
    private CarshareTokenOuterClass() {}
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * Protobuf type {@code CarshareToken}
     */
    public  static final class CarshareToken extends
            com.google.protobuf.GeneratedMessageLite<
                    CarshareToken, CarshareToken.Builder> implements
            // @@protoc_insertion_point(message_implements:CarshareToken)
            CarshareTokenOrBuilder {
        private CarshareToken() {
            bleServiceUuid_ = "";
            reservationPrivateKey_ = "";
            reservationModulusHash_ = com.google.protobuf.ByteString.EMPTY;
            tenantModulusHash_ = com.google.protobuf.ByteString.EMPTY;
            reservationToken_ = com.google.protobuf.ByteString.EMPTY;
            reservationTokenSignature_ = com.google.protobuf.ByteString.EMPTY;
            sdkLoggingToken_ = "";
        }
        public static final int BLE_SERVICE_UUID_FIELD_NUMBER = 1;
        private String bleServiceUuid_;
        /**
         * <code>string ble_service_uuid = 1;</code>
         * @return The bleServiceUuid.
         */
        @Override
        public String getBleServiceUuid() {
            return bleServiceUuid_;
        }
        /**
         * <code>string ble_service_uuid = 1;</code>
         * @return The bytes for bleServiceUuid.
         */
        @Override
        public com.google.protobuf.ByteString
        getBleServiceUuidBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(bleServiceUuid_);
        }
        /**
         * <code>string ble_service_uuid = 1;</code>
         * @param value The bleServiceUuid to set.
         */
        private void setBleServiceUuid(
                String value) {
            value.getClass();

            bleServiceUuid_ = value;
        }
        /**
         * <code>string ble_service_uuid = 1;</code>
         */
        private void clearBleServiceUuid() {

            bleServiceUuid_ = getDefaultInstance().getBleServiceUuid();
        }
        /**
         * <code>string ble_service_uuid = 1;</code>
         * @param value The bytes for bleServiceUuid to set.
         */
        private void setBleServiceUuidBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            bleServiceUuid_ = value.toStringUtf8();

        }

        public static final int RESERVATION_PRIVATE_KEY_FIELD_NUMBER = 2;
        private String reservationPrivateKey_;
        /**
         * <code>string reservation_private_key = 2;</code>
         * @return The reservationPrivateKey.
         */
        @Override
        public String getReservationPrivateKey() {
            return reservationPrivateKey_;
        }
        /**
         * <code>string reservation_private_key = 2;</code>
         * @return The bytes for reservationPrivateKey.
         */
        @Override
        public com.google.protobuf.ByteString
        getReservationPrivateKeyBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(reservationPrivateKey_);
        }
        /**
         * <code>string reservation_private_key = 2;</code>
         * @param value The reservationPrivateKey to set.
         */
        private void setReservationPrivateKey(
                String value) {
            value.getClass();

            reservationPrivateKey_ = value;
        }
        /**
         * <code>string reservation_private_key = 2;</code>
         */
        private void clearReservationPrivateKey() {

            reservationPrivateKey_ = getDefaultInstance().getReservationPrivateKey();
        }
        /**
         * <code>string reservation_private_key = 2;</code>
         * @param value The bytes for reservationPrivateKey to set.
         */
        private void setReservationPrivateKeyBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            reservationPrivateKey_ = value.toStringUtf8();

        }

        public static final int RESERVATION_MODULUS_HASH_FIELD_NUMBER = 3;
        private com.google.protobuf.ByteString reservationModulusHash_;
        /**
         * <code>bytes reservation_modulus_hash = 3;</code>
         * @return The reservationModulusHash.
         */
        @Override
        public com.google.protobuf.ByteString getReservationModulusHash() {
            return reservationModulusHash_;
        }
        /**
         * <code>bytes reservation_modulus_hash = 3;</code>
         * @param value The reservationModulusHash to set.
         */
        private void setReservationModulusHash(com.google.protobuf.ByteString value) {
            value.getClass();

            reservationModulusHash_ = value;
        }
        /**
         * <code>bytes reservation_modulus_hash = 3;</code>
         */
        private void clearReservationModulusHash() {

            reservationModulusHash_ = getDefaultInstance().getReservationModulusHash();
        }

        public static final int TENANT_MODULUS_HASH_FIELD_NUMBER = 4;
        private com.google.protobuf.ByteString tenantModulusHash_;
        /**
         * <code>bytes tenant_modulus_hash = 4;</code>
         * @return The tenantModulusHash.
         */
        @Override
        public com.google.protobuf.ByteString getTenantModulusHash() {
            return tenantModulusHash_;
        }
        /**
         * <code>bytes tenant_modulus_hash = 4;</code>
         * @param value The tenantModulusHash to set.
         */
        private void setTenantModulusHash(com.google.protobuf.ByteString value) {
            value.getClass();

            tenantModulusHash_ = value;
        }
        /**
         * <code>bytes tenant_modulus_hash = 4;</code>
         */
        private void clearTenantModulusHash() {

            tenantModulusHash_ = getDefaultInstance().getTenantModulusHash();
        }

        public static final int RESERVATION_TOKEN_FIELD_NUMBER = 5;
        private com.google.protobuf.ByteString reservationToken_;
        /**
         * <code>bytes reservation_token = 5;</code>
         * @return The reservationToken.
         */
        @Override
        public com.google.protobuf.ByteString getReservationToken() {
            return reservationToken_;
        }
        /**
         * <code>bytes reservation_token = 5;</code>
         * @param value The reservationToken to set.
         */
        private void setReservationToken(com.google.protobuf.ByteString value) {
            value.getClass();

            reservationToken_ = value;
        }
        /**
         * <code>bytes reservation_token = 5;</code>
         */
        private void clearReservationToken() {

            reservationToken_ = getDefaultInstance().getReservationToken();
        }

        public static final int RESERVATION_TOKEN_SIGNATURE_FIELD_NUMBER = 6;
        private com.google.protobuf.ByteString reservationTokenSignature_;
        /**
         * <code>bytes reservation_token_signature = 6;</code>
         * @return The reservationTokenSignature.
         */
        @Override
        public com.google.protobuf.ByteString getReservationTokenSignature() {
            return reservationTokenSignature_;
        }
        /**
         * <code>bytes reservation_token_signature = 6;</code>
         * @param value The reservationTokenSignature to set.
         */
        private void setReservationTokenSignature(com.google.protobuf.ByteString value) {
            value.getClass();

            reservationTokenSignature_ = value;
        }
        /**
         * <code>bytes reservation_token_signature = 6;</code>
         */
        private void clearReservationTokenSignature() {

            reservationTokenSignature_ = getDefaultInstance().getReservationTokenSignature();
        }

        public static final int SDK_LOGGING_TOKEN_FIELD_NUMBER = 7;
        private String sdkLoggingToken_;
        /**
         * <code>string sdk_logging_token = 7;</code>
         * @return The sdkLoggingToken.
         */
        @Override
        public String getSdkLoggingToken() {
            return sdkLoggingToken_;
        }
        /**
         * <code>string sdk_logging_token = 7;</code>
         * @return The bytes for sdkLoggingToken.
         */
        @Override
        public com.google.protobuf.ByteString
        getSdkLoggingTokenBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(sdkLoggingToken_);
        }
        /**
         * <code>string sdk_logging_token = 7;</code>
         * @param value The sdkLoggingToken to set.
         */
        private void setSdkLoggingToken(
                String value) {
            value.getClass();

            sdkLoggingToken_ = value;
        }
        /**
         * <code>string sdk_logging_token = 7;</code>
         */
        private void clearSdkLoggingToken() {

            sdkLoggingToken_ = getDefaultInstance().getSdkLoggingToken();
        }
        /**
         * <code>string sdk_logging_token = 7;</code>
         * @param value The bytes for sdkLoggingToken to set.
         */
        private void setSdkLoggingTokenBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            sdkLoggingToken_ = value.toStringUtf8();

        }

        public static CarshareToken parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static CarshareToken parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static CarshareToken parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static CarshareToken parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static CarshareToken parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static CarshareToken parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static CarshareToken parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static CarshareToken parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static CarshareToken parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static CarshareToken parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static CarshareToken parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static CarshareToken parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }
        public static Builder newBuilder(CarshareToken prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        /**
         * Protobuf type {@code CarshareToken}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        CarshareToken, Builder> implements
                // @@protoc_insertion_point(builder_implements:CarshareToken)
                CarshareTokenOrBuilder {
            // Construct using CarshareToken.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>string ble_service_uuid = 1;</code>
             * @return The bleServiceUuid.
             */
            @Override
            public String getBleServiceUuid() {
                return instance.getBleServiceUuid();
            }
            /**
             * <code>string ble_service_uuid = 1;</code>
             * @return The bytes for bleServiceUuid.
             */
            @Override
            public com.google.protobuf.ByteString
            getBleServiceUuidBytes() {
                return instance.getBleServiceUuidBytes();
            }
            /**
             * <code>string ble_service_uuid = 1;</code>
             * @param value The bleServiceUuid to set.
             * @return This builder for chaining.
             */
            public Builder setBleServiceUuid(
                    String value) {
                copyOnWrite();
                instance.setBleServiceUuid(value);
                return this;
            }
            /**
             * <code>string ble_service_uuid = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearBleServiceUuid() {
                copyOnWrite();
                instance.clearBleServiceUuid();
                return this;
            }
            /**
             * <code>string ble_service_uuid = 1;</code>
             * @param value The bytes for bleServiceUuid to set.
             * @return This builder for chaining.
             */
            public Builder setBleServiceUuidBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setBleServiceUuidBytes(value);
                return this;
            }

            /**
             * <code>string reservation_private_key = 2;</code>
             * @return The reservationPrivateKey.
             */
            @Override
            public String getReservationPrivateKey() {
                return instance.getReservationPrivateKey();
            }
            /**
             * <code>string reservation_private_key = 2;</code>
             * @return The bytes for reservationPrivateKey.
             */
            @Override
            public com.google.protobuf.ByteString
            getReservationPrivateKeyBytes() {
                return instance.getReservationPrivateKeyBytes();
            }
            /**
             * <code>string reservation_private_key = 2;</code>
             * @param value The reservationPrivateKey to set.
             * @return This builder for chaining.
             */
            public Builder setReservationPrivateKey(
                    String value) {
                copyOnWrite();
                instance.setReservationPrivateKey(value);
                return this;
            }
            /**
             * <code>string reservation_private_key = 2;</code>
             * @return This builder for chaining.
             */
            public Builder clearReservationPrivateKey() {
                copyOnWrite();
                instance.clearReservationPrivateKey();
                return this;
            }
            /**
             * <code>string reservation_private_key = 2;</code>
             * @param value The bytes for reservationPrivateKey to set.
             * @return This builder for chaining.
             */
            public Builder setReservationPrivateKeyBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setReservationPrivateKeyBytes(value);
                return this;
            }

            /**
             * <code>bytes reservation_modulus_hash = 3;</code>
             * @return The reservationModulusHash.
             */
            @Override
            public com.google.protobuf.ByteString getReservationModulusHash() {
                return instance.getReservationModulusHash();
            }
            /**
             * <code>bytes reservation_modulus_hash = 3;</code>
             * @param value The reservationModulusHash to set.
             * @return This builder for chaining.
             */
            public Builder setReservationModulusHash(com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setReservationModulusHash(value);
                return this;
            }
            /**
             * <code>bytes reservation_modulus_hash = 3;</code>
             * @return This builder for chaining.
             */
            public Builder clearReservationModulusHash() {
                copyOnWrite();
                instance.clearReservationModulusHash();
                return this;
            }

            /**
             * <code>bytes tenant_modulus_hash = 4;</code>
             * @return The tenantModulusHash.
             */
            @Override
            public com.google.protobuf.ByteString getTenantModulusHash() {
                return instance.getTenantModulusHash();
            }
            /**
             * <code>bytes tenant_modulus_hash = 4;</code>
             * @param value The tenantModulusHash to set.
             * @return This builder for chaining.
             */
            public Builder setTenantModulusHash(com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setTenantModulusHash(value);
                return this;
            }
            /**
             * <code>bytes tenant_modulus_hash = 4;</code>
             * @return This builder for chaining.
             */
            public Builder clearTenantModulusHash() {
                copyOnWrite();
                instance.clearTenantModulusHash();
                return this;
            }

            /**
             * <code>bytes reservation_token = 5;</code>
             * @return The reservationToken.
             */
            @Override
            public com.google.protobuf.ByteString getReservationToken() {
                return instance.getReservationToken();
            }
            /**
             * <code>bytes reservation_token = 5;</code>
             * @param value The reservationToken to set.
             * @return This builder for chaining.
             */
            public Builder setReservationToken(com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setReservationToken(value);
                return this;
            }
            /**
             * <code>bytes reservation_token = 5;</code>
             * @return This builder for chaining.
             */
            public Builder clearReservationToken() {
                copyOnWrite();
                instance.clearReservationToken();
                return this;
            }

            /**
             * <code>bytes reservation_token_signature = 6;</code>
             * @return The reservationTokenSignature.
             */
            @Override
            public com.google.protobuf.ByteString getReservationTokenSignature() {
                return instance.getReservationTokenSignature();
            }
            /**
             * <code>bytes reservation_token_signature = 6;</code>
             * @param value The reservationTokenSignature to set.
             * @return This builder for chaining.
             */
            public Builder setReservationTokenSignature(com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setReservationTokenSignature(value);
                return this;
            }
            /**
             * <code>bytes reservation_token_signature = 6;</code>
             * @return This builder for chaining.
             */
            public Builder clearReservationTokenSignature() {
                copyOnWrite();
                instance.clearReservationTokenSignature();
                return this;
            }

            /**
             * <code>string sdk_logging_token = 7;</code>
             * @return The sdkLoggingToken.
             */
            @Override
            public String getSdkLoggingToken() {
                return instance.getSdkLoggingToken();
            }
            /**
             * <code>string sdk_logging_token = 7;</code>
             * @return The bytes for sdkLoggingToken.
             */
            @Override
            public com.google.protobuf.ByteString
            getSdkLoggingTokenBytes() {
                return instance.getSdkLoggingTokenBytes();
            }
            /**
             * <code>string sdk_logging_token = 7;</code>
             * @param value The sdkLoggingToken to set.
             * @return This builder for chaining.
             */
            public Builder setSdkLoggingToken(
                    String value) {
                copyOnWrite();
                instance.setSdkLoggingToken(value);
                return this;
            }
            /**
             * <code>string sdk_logging_token = 7;</code>
             * @return This builder for chaining.
             */
            public Builder clearSdkLoggingToken() {
                copyOnWrite();
                instance.clearSdkLoggingToken();
                return this;
            }
            /**
             * <code>string sdk_logging_token = 7;</code>
             * @param value The bytes for sdkLoggingToken to set.
             * @return This builder for chaining.
             */
            public Builder setSdkLoggingTokenBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setSdkLoggingTokenBytes(value);
                return this;
            }

            // @@protoc_insertion_point(builder_scope:CarshareToken)
        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new CarshareToken();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "bleServiceUuid_",
                            "reservationPrivateKey_",
                            "reservationModulusHash_",
                            "tenantModulusHash_",
                            "reservationToken_",
                            "reservationTokenSignature_",
                            "sdkLoggingToken_",
                    };
                    String info =
                            "\u0000\u0007\u0000\u0000\u0001\u0007\u0007\u0000\u0000\u0000\u0001\u0208\u0002"
                                    + "\u0208\u0003\n\u0004\n\u0005\n\u0006\n\u0007\u0208";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<CarshareToken> parser = PARSER;
                    if (parser == null) {
                        synchronized (CarshareToken.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<CarshareToken>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
                default: {
                    throw new UnsupportedOperationException();
                }
            }
        }


        // @@protoc_insertion_point(class_scope:CarshareToken)
        private static final CarshareToken DEFAULT_INSTANCE;
        static {
            CarshareToken defaultInstance = new CarshareToken();
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    CarshareToken.class, defaultInstance);
        }

        public static CarshareToken getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<CarshareToken> PARSER;

        public static com.google.protobuf.Parser<CarshareToken> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface CarshareTokenOrBuilder extends
            // @@protoc_insertion_point(interface_extends:CarshareToken)
            com.google.protobuf.MessageLiteOrBuilder {

        /**
         * <code>string ble_service_uuid = 1;</code>
         * @return The bleServiceUuid.
         */
        String getBleServiceUuid();
        /**
         * <code>string ble_service_uuid = 1;</code>
         * @return The bytes for bleServiceUuid.
         */
        com.google.protobuf.ByteString
        getBleServiceUuidBytes();

        /**
         * <code>string reservation_private_key = 2;</code>
         * @return The reservationPrivateKey.
         */
        String getReservationPrivateKey();
        /**
         * <code>string reservation_private_key = 2;</code>
         * @return The bytes for reservationPrivateKey.
         */
        com.google.protobuf.ByteString
        getReservationPrivateKeyBytes();

        /**
         * <code>bytes reservation_modulus_hash = 3;</code>
         * @return The reservationModulusHash.
         */
        com.google.protobuf.ByteString getReservationModulusHash();

        /**
         * <code>bytes tenant_modulus_hash = 4;</code>
         * @return The tenantModulusHash.
         */
        com.google.protobuf.ByteString getTenantModulusHash();

        /**
         * <code>bytes reservation_token = 5;</code>
         * @return The reservationToken.
         */
        com.google.protobuf.ByteString getReservationToken();

        /**
         * <code>bytes reservation_token_signature = 6;</code>
         * @return The reservationTokenSignature.
         */
        com.google.protobuf.ByteString getReservationTokenSignature();

        /**
         * <code>string sdk_logging_token = 7;</code>
         * @return The sdkLoggingToken.
         */
        String getSdkLoggingToken();
        /**
         * <code>string sdk_logging_token = 7;</code>
         * @return The bytes for sdkLoggingToken.
         */
        com.google.protobuf.ByteString
        getSdkLoggingTokenBytes();
    }
}
